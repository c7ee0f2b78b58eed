/*
 * Shows a payment dialog for one PayData order and starts payment through Alipay, WeChat or a
 * platform-coin balance. showPayDialog logs a show event, builds the dialog with row and checkbox
 * handlers, shows it, then looks up its views, restores the last pay type and wires the balance
 * and coupon callbacks. The handlers run on later taps and read the view fields, which are only
 * assigned after the dialog is built. Row taps set the static payType and recompute payAmount as
 * amount minus discount; coins are charged the full amount. The pay button sends Alipay and WeChat
 * to startPay, which attaches any coupon and calls ApiClient.pay; coins go to a confirm dialog, or
 * to recharge when the balance is short.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldano.sdk.NorviTor;
import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.bean.CouponBean;
import com.beldano.sdk.bean.EventData;
import com.beldano.sdk.bean.PayData;
import com.beldano.sdk.callback.RechargeCoinListener;
import com.beldano.sdk.util.BigDecimalUtil;
import com.beldano.sdk.util.ClickUtils;
import com.beldano.sdk.util.DensityUtil;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.LogTool;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.ToastUtil;

import app.api.ApiClient;
import recharge.RechargeHelper;

import java.math.BigDecimal;

public class PayDialog {
    /**
     * Static, so the last chosen method is shared by all instances and outlives a dialog;
     * restoreSelection reads it on the next show, and an empty value falls back to WeChat there.
     */
    public static String payType;

    public RelativeLayout wxLayout;

    public RelativeLayout alipayLayout;

    public CheckBox alipayCheckBox;

    public CheckBox wxCheckBox;

    public TextView cannotUseText;

    public RelativeLayout couponLayout;

    public TextView couponNumText;

    /**
     * Coupon reduction taken from the selected coupon's reduce string; 0 when no coupon applies.
     * The coin handlers leave it unchanged, so switching back to Alipay or WeChat applies it
     * again.
     */
    public double discount;

    /**
     * Amount shown on the pay button. It is recomputed by each row, checkbox and coupon handler;
     * startPay does not read it and derives the charge from data and discount instead.
     */
    public double payAmount;

    /**
     * cdkey of the chosen coupon. startPay attaches a coupon only when this is non-empty, and the
     * no-coupon branch of the listener resets it to "".
     */
    public String couponCdkey;

    public BaseDialog dialog;

    public CouponDialog couponDialog;

    /**
     * Coupon list last passed to the coupon listener. While it is null, tapping the coupon row
     * only shows a toast.
     */
    public CouponBean selectedCoupon;

    public RelativeLayout coinLayout;

    public CheckBox coinCheckBox;

    public TextView balanceText;

    public double balance;

    /**
     * Set by setBalance and by updateBalance; when true, the coin path of the pay button opens
     * recharge instead of the confirm dialog.
     */
    public boolean insufficientBalance;

    public CouponDialog.CouponSelectListener couponListener;

    public Button payButton;

    /**
     * Static amount that updateBalance adds to balance once and then resets to 0, so a repeated
     * recharge callback does not add it twice.
     */
    public static double pendingBalance;

    public void showPayDialog(PayData data) {
        // Records an APP_SHOW_PAY event with the goods name, id and amount before any UI is built.
        EventData.EventsBean event = new EventData.EventsBean();
        event.event = Constants.EventKey.APP_SHOW_PAY;
        event.properties.put("goods_name", data.goodsName);
        event.properties.put("goods", data.goodsId);
        event.properties.put("amount",data.getAmountDouble());
        MMKVUtils.saveEventData(event);

        // Static activity; it must be set before this call, because getSystemService is called on
        // it with no null check.
        final Activity activity = NorviTor.mActivity;

        // Closes a dialog this instance already shows before replacing the dialog field.
        dismissDialog();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Takes 0.8 of DensityUtil.px2dip of the screen width; if that returns 360, the width is
        // 288. Landscape overrides this with a fixed 380.
        int width = (int) BigDecimalUtil.mul(DensityUtil.px2dip(outMetrics.widthPixels), 0.8);

        String layoutName = "aw_dialog_pay";
        if (Constants.IS_LANDSCAPE){
            layoutName = "aw_dialog_pay_landscape";
            width = 380;
        }
        dialog = new BaseDialog.Builder(activity, layoutName, PayDialog.class.getName())
                .widthDp(width)
                .addViewOnclick(ResourceUtil.getId(activity, "iv_close"), v -> {
                    // Closing is the only path that reports onCancel with the order number,
                    // because the back key is consumed below.
                    MMKVUtils.saveEventData(Constants.EventKey.APP_CLOSE_PAY);
                    if (NorviTor.mPayListener != null) {
                        NorviTor.mPayListener.onCancel(data.orderNum);
                    }
                    dismissDialog();
                }).addViewOnclick(ResourceUtil.getId(activity, "rl_cash_coupon"), v -> {
                    if (selectedCoupon == null) {
                        ToastUtil.toast("您当前没有可用代金劵哦");
                        return;
                    }
                    // Created once per PayDialog and given the couponListener current at that
                    // moment; later taps reuse it and pass the latest coupon list.
                    if (couponDialog == null) {
                        couponDialog = new CouponDialog();
                        couponDialog.setSelectListener(couponListener);
                    }
                    couponDialog.showCouponDialog(activity);
                    couponDialog.setCoupons(selectedCoupon);

                }).addViewOnclick(ResourceUtil.getId(activity, "rl_alipay"), v -> {
                    // Example: amount 30 with a discount of 5 gives 25.0 on the button.
                    payAmount = BigDecimalUtil.subDouble(data.getAmountDouble(), discount);
                    payButton.setText(ResourceUtil.getString("aw_gopay") + payAmount);
                    alipayCheckBox.setSelected(true);
                    alipayLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button"));
                    wxLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button2"));
                    // Highlights the chosen row and resets the other two to the plain background;
                    // each handler does the same for its own row.
                    coinLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button2"));

                    payType = Constants.PayType.PAY_ALIPAY;

                    wxCheckBox.setSelected(false);
                    coinCheckBox.setSelected(false);
                    cannotUseText.setVisibility(View.GONE);
                    couponLayout.setVisibility(View.VISIBLE);

                }).addViewOnclick(ResourceUtil.getId(activity, "rl_wx"), v -> {
                    payAmount = BigDecimalUtil.subDouble(data.getAmountDouble(), discount);
                    payButton.setText(ResourceUtil.getString("aw_gopay") + payAmount);
                    wxCheckBox.setSelected(true);
                    wxLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button"));
                    alipayLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button2"));
                    coinLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button2"));

                    payType = Constants.PayType.PAY_WEIXIN;

                    alipayCheckBox.setSelected(false);
                    coinCheckBox.setSelected(false);
                    cannotUseText.setVisibility(View.GONE);
                    couponLayout.setVisibility(View.VISIBLE);

                }).addViewOnclick(ResourceUtil.getId(activity, "rl_awcoin"), v -> {
                    // Coins ignore the coupon: the full amount is charged, the coupon row is
                    // hidden and the cannot-use notice is shown.
                    payAmount = data.getAmountDouble();
                    payButton.setText(ResourceUtil.getString("aw_gopay") + payAmount);
                    wxCheckBox.setSelected(false);
                    alipayCheckBox.setSelected(false);
                    coinCheckBox.setSelected(true);
                    coinLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button"));
                    alipayLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button2"));
                    wxLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button2"));

                    cannotUseText.setVisibility(View.VISIBLE);
                    couponLayout.setVisibility(View.GONE);

                    payType = Constants.PayType.PAY_PC;
                    cannotUseText.setVisibility(View.VISIBLE);
                    couponLayout.setVisibility(View.GONE);

                }).addViewOnclick(ResourceUtil.getId(activity, "bt_gopay"), v -> {
                    // Reached only if payType is empty; restoreSelection normally sets WeChat as
                    // the default.
                    if (Kits.Empty.check(payType)) {
                        ToastUtil.toast("请选择充值方式");
                        return;
                    }
                    switch (payType) {
                        case Constants.PayType.PAY_ALIPAY:
                            // startPay returns without a message when the matching app is not
                            // installed.
                            startPay(data, Kits.Package.isAliPayInstalled(), payType);
                            break;
                        case Constants.PayType.PAY_WEIXIN:
                            startPay(data, Kits.Package.isWXInstalled(), payType);
                            break;
                        case Constants.PayType.PAY_PC:
                            // Relies on insufficientBalance from the balance query or a recharge;
                            // until one of those sets it, it stays false and the confirm dialog
                            // opens.
                            if (!insufficientBalance) {
                                new PayConfirmDialog().showPayConfirm(data);
                            } else {
                                ToastUtil.toast("平台币余额不足，请先充值");
                                ApiClient.showRecharge(true);
                            }
                            break;
                        default:
                            ToastUtil.toast("请选择支付方式");
                            break;
                    }
                }).addViewCheckBoxChange(ResourceUtil.getId(activity, "rb_alipay"), (button, isChecked) -> {
                    // Mirrors the Alipay row tap. isChecked is ignored, so any check change on
                    // this box selects Alipay.
                    payAmount = BigDecimalUtil.subDouble(data.getAmountDouble(), discount);
                    payButton.setText(ResourceUtil.getString("aw_gopay") + payAmount);
                    alipayCheckBox.setSelected(true);
                    alipayLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button"));
                    wxLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button2"));
                    coinLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button2"));

                    payType = Constants.PayType.PAY_ALIPAY;

                    wxCheckBox.setSelected(false);
                    coinCheckBox.setSelected(false);
                    cannotUseText.setVisibility(View.GONE);
                    couponLayout.setVisibility(View.VISIBLE);

                }).addViewCheckBoxChange(ResourceUtil.getId(activity, "rb_wx"), new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Same as the WeChat row tap; it runs whatever the new checked state is.
                        payAmount = BigDecimalUtil.subDouble(data.getAmountDouble(), discount);
                        payButton.setText(ResourceUtil.getString("aw_gopay") + payAmount);
                        wxCheckBox.setSelected(true);
                        wxLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button"));
                        alipayLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button2"));
                        coinLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button2"));

                        payType = Constants.PayType.PAY_WEIXIN;

                        alipayCheckBox.setSelected(false);
                        coinCheckBox.setSelected(false);
                        cannotUseText.setVisibility(View.GONE);
                        couponLayout.setVisibility(View.VISIBLE);
                    }
                }).addViewCheckBoxChange(ResourceUtil.getId(activity, "rb_awcoin"), new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Same as the coin row tap, including the full amount and the hidden
                        // coupon row.
                        payAmount = data.getAmountDouble();
                        payButton.setText(ResourceUtil.getString("aw_gopay") + payAmount);
                        wxCheckBox.setSelected(false);
                        alipayCheckBox.setSelected(false);
                        coinCheckBox.setSelected(true);
                        coinLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button"));
                        alipayLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button2"));
                        wxLayout.setBackgroundResource(ResourceUtil.getDrawableId(activity, "aw_pay_dialog_item_button2"));

                        cannotUseText.setVisibility(View.VISIBLE);
                        couponLayout.setVisibility(View.GONE);

                        payType = Constants.PayType.PAY_PC;
                        cannotUseText.setVisibility(View.VISIBLE);
                        couponLayout.setVisibility(View.GONE);

                    }
                }).build();

        //显示
        dialog.show();

        // Starts the balance query before balanceText is looked up, which is why setBalance checks
        // balanceText for null.
        queryBalance(data);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Consumes both down and up events of the back key so it cannot dismiss the
                // dialog; every other key goes to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        wxLayout = dialog.findViewById(ResourceUtil.getId(activity, "rl_wx"));
        alipayLayout = dialog.findViewById(ResourceUtil.getId(activity, "rl_alipay"));
        coinLayout = dialog.findViewById(ResourceUtil.getId(activity, "rl_awcoin"));
        // Shows only the rows for the methods listed in Constants.PAY_TYPE_LIST; any other row
        // keeps the visibility set by the layout.
        for (String payType : Constants.PAY_TYPE_LIST) {
            // Every entry, Alipay included, shows the coin row when pcAccountSwitch is 1.
            if (payType.equals(Constants.PayType.PAY_ALIPAY)) {
                alipayLayout.setVisibility(View.VISIBLE);
            }
            if (payType.equals(Constants.PayType.PAY_WEIXIN)) {
                wxLayout.setVisibility(View.VISIBLE);
            }
            if (PayConfig.pcAccountSwitch == 1) {
                coinLayout.setVisibility(View.VISIBLE);
            }
        }
        alipayCheckBox = dialog.findViewById(ResourceUtil.getId(activity, "rb_alipay"));
        wxCheckBox = dialog.findViewById(ResourceUtil.getId(activity, "rb_wx"));
        coinCheckBox = dialog.findViewById(ResourceUtil.getId(activity, "rb_awcoin"));
        cannotUseText = dialog.findViewById(ResourceUtil.getId(activity, "can_not_use_cash"));
        couponLayout = dialog.findViewById(ResourceUtil.getId(activity, "rl_cash_coupon"));
        balanceText = dialog.findViewById(ResourceUtil.getId(activity, "aw_coin_balance"));
        couponNumText = dialog.findViewById(ResourceUtil.getId(activity, "cash_coupon_num"));

        payButton = dialog.findViewById(ResourceUtil.getId(activity, "bt_gopay"));

        // The initial button text shows the full amount, with no coupon applied.
        payAmount = data.getAmountDouble();
        payButton.setText(ResourceUtil.getString("aw_gopay") + payAmount);

        RelativeLayout tip = dialog.findViewById(ResourceUtil.getId(activity, "pay_tip"));

        // Must run after the check boxes and coupon views are assigned, since it calls methods on
        // them.
        restoreSelection();

        // A successful recharge refreshes the balance shown here.
        RechargeHelper.setRechargeCoinListener(new RechargeCoinListener() {
            @Override
            public void onSuccess() {
                // The listener is registered after balanceText is assigned, so updateBalance can
                // write to it without a null check.
                updateBalance(data);
            }
        });

        // Assigned after the dialog is built; the coupon-row tap reads the field at tap time, so
        // the value set here is the one used.
        couponListener = new CouponDialog.CouponSelectListener() {
            @Override
            public void onCouponSelected(CouponBean.DataBean dataBean, CouponBean coupons, String couponText) {
                // Three cases: a chosen coupon sets its reduction and cdkey; a list alone shows
                // how many coupons are available and keeps any earlier discount; neither clears
                // the discount and cdkey and shows couponText when it is non-empty.
                if (dataBean != null) {
                    couponNumText.setText(String.format("-￥%s >", dataBean.reduce));
                    couponNumText.setTextColor(ContextCompat.getColor(activity, ResourceUtil.getColorId(activity, "aw_text_f0534a")));
                    couponCdkey = dataBean.cdkey;
                    // Double.parseDouble throws NumberFormatException if reduce is not a number.
                    discount = Double.parseDouble(dataBean.reduce);
                    dataBean.isSelect = 1;
                    if (coupons != null) {
                        selectedCoupon = coupons;
                    }
                    LogTool.d("代金券key：" + dataBean.cdkey);
                } else if (coupons != null) {
                    couponNumText.setText(String.format("%s张可用 >", coupons.data.size()));
                    couponNumText.setTextColor(ContextCompat.getColor(activity, ResourceUtil.getColorId(activity, "aw_theme_color")));
                    selectedCoupon = coupons;
                } else {
                    if (!Kits.Empty.check(couponText)) {
                        couponNumText.setText(couponText);
                        couponNumText.setTextColor(ContextCompat.getColor(activity, ResourceUtil.getColorId(activity, "aw_text_000000")));
                    }
                    couponCdkey = "";
                    discount = 0;
                }
                // e.g. amount 30 with reduce 5 shows 25.0; with no coupon discount is 0 and the
                // full amount shows, as it does for coins, which keep the discount for a switch.
                payAmount = BigDecimalUtil.subDouble(data.getAmountDouble(), Constants.PayType.PAY_PC.equals(payType) ? 0 : discount);
                payButton.setText(ResourceUtil.getString("aw_gopay") + payAmount);
            }
        };


        // Coupons are requested, and pay_tip is shown, only when IS_DEV_ENV is set; otherwise
        // selectedCoupon is not filled here.
        if (PayConfig.IS_DEV_ENV) {
            ApiClient.getCoupons(data.amount, couponListener);
            tip.setVisibility(View.VISIBLE);
        }
    }

    public final void queryBalance(PayData data) {
        // Passes this dialog so the result can be delivered through setBalance.
        ApiClient.queryBalance(data, this);
    }

    public final void restoreSelection() {
        // Checks the box that matches the method kept from an earlier dialog; for coins it also
        // hides the coupon row, as the coin handlers do.
        if (!Kits.Empty.check(payType)) {
            switch (payType) {
                case Constants.PayType.PAY_ALIPAY:
                    alipayCheckBox.setChecked(true);
                    break;
                case Constants.PayType.PAY_WEIXIN:
                    wxCheckBox.setChecked(true);
                    break;
                case Constants.PayType.PAY_PC:
                    coinCheckBox.setChecked(true);
                    cannotUseText.setVisibility(View.VISIBLE);
                    couponLayout.setVisibility(View.GONE);
                    break;
            }
        } else {
            // 默认
            wxCheckBox.setChecked(true);
            // With no earlier choice, WeChat is checked and stored as the method.
            payType = Constants.PayType.PAY_WEIXIN;
        }
    }

    public final void updateBalance(PayData data) {
        // Example: balance 10 with 20 pending becomes 30, shown as "（余额30）"; for an amount of 25
        // insufficientBalance becomes false.
        balance += pendingBalance;
        // stripTrailingZeros plus toPlainString shows 30.0 as 30 and 12.50 as 12.5, with no
        // exponent notation.
        balanceText.setText(String.format("（余额%s）", BigDecimal.valueOf(balance).stripTrailingZeros().toPlainString()));
        pendingBalance = 0;
        // Rechecks insufficiency against the unmodified order amount.
        insufficientBalance = balance < data.getAmountDouble();
    }

    public final void dismissDialog() {
        // A null dialog means nothing has been shown yet, so there is nothing to close.
        if (null != dialog) {
            dialog.dismiss();
        }
    }

    /**
     * @param type 支付类型，PAY_WEIXIN 或 PAY_ALIPAY
     */
    public void startPay(PayData data, boolean isInstalled, String type) {
        // Returns without a message when the chosen app is missing, and the dialog stays open.
        if (!isInstalled) {
            return;
        }

        // Ignores rapid repeat taps as decided by ClickUtils, so a double tap does not request
        // payment twice.
        if (ClickUtils.isFastClick()) {
            return;
        }

        dismissDialog();
        EventData.EventsBean event = new EventData.EventsBean();
        event.event = Constants.EventKey.APP_PAY_START;
        event.properties.put("goods_name", data.goodsName);
        event.properties.put("goods", data.goodsId);
        event.properties.put("amount",data.getAmountDouble());
        // Any type other than PAY_WEIXIN is logged with the Alipay label.
        event.properties.put("pay_type",type.equals(Constants.PayType.PAY_WEIXIN)?"微信":"支付宝");
        MMKVUtils.saveEventData(event);

        // The coupon is attached by cdkey even when discount is 0; the amount changes only for a
        // positive discount.
        if (!Kits.Empty.check(couponCdkey)) {
            PayData.Coupon coupon = new PayData.Coupon();
            coupon.cdkey = couponCdkey;
            data.setCoupon(coupon);
            if (discount > 0) {
                // Keeps the undiscounted amount before overwriting data.amount, which mutates the
                // caller's PayData.
                data.original_amount = data.amount;
                // Example: amount 30 with discount 5 gives "25.0"; amount 3 with discount 5 is
                // clamped to "0.0".
                data.amount = String.valueOf(Math.max(0.0, BigDecimalUtil.subDouble(data.getAmountDouble(), discount)));
            }
        }

        ApiClient.pay(type, data);
    }

    /**
     * Called by the balance query. The caller decides insufficiency, and it is not recomputed
     * here.
     */
    public void setBalance(int balance, boolean isInsufficientBalance) {
        insufficientBalance = isInsufficientBalance;
        this.balance = balance;
        // balanceText is null when the query returns before showPayDialog looks up the views; the
        // value is still stored for later use.
        if (balanceText != null) {
            balanceText.setVisibility(View.VISIBLE);
            // Example: a balance of 100 shows as "（余额100）".
            balanceText.setText(String.format("（余额%s）", BigDecimal.valueOf(balance).stripTrailingZeros().toPlainString()));
        }

    }
}
