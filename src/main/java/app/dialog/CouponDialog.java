/*
 * Lets the user pick one coupon from a list or choose none, and reports each choice through
 * CouponSelectListener. showCouponDialog builds the dialog and its list, and setCoupons then fills
 * the list and marks the server-selected item. Any choice closes the dialog, and it can also be
 * closed with the close icon, which reports the current choice again.
 */
package app.dialog;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.bean.CouponBean;
import com.beldano.sdk.ui.view.recycler.RecyclerItemCallback;
import com.beldano.sdk.util.ProgressDialogUtil;
import com.beldano.sdk.util.ResourceUtil;

import app.adapter.CouponAdapter;

public class CouponDialog {

    public BaseDialog couponDialog;
    /**
     * The chosen coupon, or null for none; the close icon reports it unchanged.
     */
    public CouponBean.DataBean selectedCoupon;
    public CheckBox noUseCheckBox;

    public CouponSelectListener selectListener;
    public CouponAdapter couponAdapter;

    public interface CouponSelectListener {
        void onCouponSelected(CouponBean.DataBean coupon,
                              CouponBean coupons, String couponText);
    }

    public void setSelectListener(CouponSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void showCouponDialog(Activity mActivity) {
        dismissCouponDialog();
        couponDialog = new BaseDialog.Builder(mActivity, "aw_dialog_use_crash", CouponDialog.class.getName())
                .widthDp(Constants.IS_LANDSCAPE ? 400 : 340)
                .addViewOnclick(ResourceUtil.getId(mActivity, "iv_close"), view -> {
                    if (selectListener != null) {
                        selectListener.onCouponSelected(selectedCoupon, null, "");
                    }
                    dismissCouponDialog();
                })
                .addViewOnclick(ResourceUtil.getId(mActivity, "rl_no_use_crash"), view -> {
                    selectNoCoupon();
                })
                .addViewOnclick(ResourceUtil.getId(mActivity, "no_use_crash"), view -> {
                    selectNoCoupon();
                })
                .build();
        couponDialog.show();
        noUseCheckBox = couponDialog.findViewById(ResourceUtil.getId(mActivity, "no_use_crash"));
        couponDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        setupRecycler(mActivity);
    }

    public void setupRecycler(Activity mActivity) {
        RecyclerView recyclerView = couponDialog.findViewById(ResourceUtil.getId(mActivity, "recyclerView"));
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        couponAdapter = new CouponAdapter(mActivity);
        couponAdapter.setRecItemClick(new RecyclerItemCallback<CouponBean.DataBean, CouponAdapter.CouponViewHolder>() {
            @Override
            public void onItemClick(final int position, final CouponBean.DataBean model, int tag,
                                    final CouponAdapter.CouponViewHolder holder) {
                super.onItemClick(position, model, tag, holder);
                // Without a listener a tap neither records the choice nor closes the dialog.
                if (selectListener != null) {
                    // The listener flags the chosen item, so the one chosen before is cleared first.
                    for (CouponBean.DataBean dataBean : couponAdapter.getDataSource()) {
                        dataBean.isSelect = 0;
                    }
                    selectedCoupon = model;
                    selectListener.onCouponSelected(model, null, "");
                    noUseCheckBox.setSelected(false);
                    dismissCouponDialog();
                }
            }
        });
        recyclerView.setAdapter(couponAdapter);
    }

    public void dismissCouponDialog() {
        if (couponDialog != null) {
            couponDialog.dismiss();
        }
    }

    /**
     * 显示代金券
     */
    public void setCoupons(CouponBean bean) {
        // Does nothing before showCouponDialog, because the adapter is created there. If several
        // items are flagged, the last one becomes selectedCoupon; none flagged ticks "no coupon"
        // and clears selectedCoupon.
        if (couponAdapter != null && bean != null && bean.data != null) {
            ProgressDialogUtil.getInstance().close();
            couponAdapter.setData(bean.data);
            boolean hasSelected = false;
            selectedCoupon = null;
            for (CouponBean.DataBean dataBean : bean.data) {
                if (dataBean.isSelect == 1) {
                    hasSelected = true;
                    selectedCoupon = dataBean;
                }
            }
            noUseCheckBox.setSelected(!hasSelected);
        }
    }

    /**
     * Clears every item flag and redraws the list, then reports a null coupon with the no-coupon
     * label; the dialog closes even when no listener is set.
     */
    public void selectNoCoupon() {
        if (selectListener != null) {
            if (couponAdapter.getDataSource() != null) {
                for (CouponBean.DataBean dataBean : couponAdapter.getDataSource()) {
                    dataBean.isSelect = 0;
                }
                couponAdapter.notifyDataSetChanged();
            }
            selectedCoupon = null;
            noUseCheckBox.setSelected(true);
            selectListener.onCouponSelected(null, null, "不使用代金券 >");
        }
        dismissCouponDialog();
    }
 }
