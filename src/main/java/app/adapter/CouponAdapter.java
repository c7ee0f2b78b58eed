/*
 * Binds a list of CouponBean.DataBean rows to a RecyclerView. setData replaces the list and
 * redraws every row. Each bound row shows the reduction after a ¥ sign and checks its box when
 * isSelect is 1. Layout and view ids are looked up by name through ResourceUtil, so the inflated
 * aw_item_coupon layout must contain tv_reduce and cb_select.
 */
package app.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beldano.sdk.bean.CouponBean;
import com.beldano.sdk.ui.view.recycler.RecyclerItemCallback;
import com.beldano.sdk.util.ResourceUtil;

import java.util.List;

/**
 * Coupon rows of the coupon picker: the reduction and whether the coupon is the chosen one. A tap
 * on a row goes to the item callback with tag 0.
 */
public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder> {

    private final Activity activity;
    /**
     * Kept by reference as passed to setData. It is null until then, and getItemCount treats null
     * as no rows.
     */
    private List<CouponBean.DataBean> dataSource;
    private RecyclerItemCallback<CouponBean.DataBean, CouponViewHolder> recItemClick;

    public CouponAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setRecItemClick(RecyclerItemCallback<CouponBean.DataBean, CouponViewHolder> recItemClick) {
        this.recItemClick = recItemClick;
    }

    public void setData(List<CouponBean.DataBean> data) {
        this.dataSource = data;
        notifyDataSetChanged();
    }

    public List<CouponBean.DataBean> getDataSource() {
        return dataSource;
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity)
                .inflate(ResourceUtil.getLayoutId(activity, "aw_item_coupon"), parent, false);
        return new CouponViewHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(final CouponViewHolder holder, int position) {
        // Each bind sets a new click listener that captures this row's model, so a recycled holder
        // reports the row it was last bound to.
        final CouponBean.DataBean model = dataSource.get(position);
        holder.tvReduce.setText("¥" + model.reduce);
        boolean selected = model.isSelect == 1;
        holder.cbSelect.setSelected(selected);
        holder.cbSelect.setChecked(selected);
        holder.itemView.setOnClickListener(v -> {
            if (recItemClick != null) {
                // getAdapterPosition is read at tap time, so it reflects changes made after
                // binding. During a layout change it can be RecyclerView.NO_POSITION (-1).
                recItemClick.onItemClick(holder.getAdapterPosition(), model, 0, holder);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be attached before any data arrives.
        return dataSource == null ? 0 : dataSource.size();
    }

    public static class CouponViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvReduce;
        public final CheckBox cbSelect;

        public CouponViewHolder(View itemView, Activity activity) {
            super(itemView);
            tvReduce = itemView.findViewById(ResourceUtil.getId(activity, "tv_reduce"));
            cbSelect = itemView.findViewById(ResourceUtil.getId(activity, "cb_select"));
        }
    }
}
