/*
 * Shows an order-confirmation dialog for paying with platform coins and starts the payment when
 * the user confirms. showPayConfirm logs a display event, closes any dialog this instance already
 * holds, fills in the price and the coin count, and wires the pay button to startPay. startPay
 * logs a start event, closes the dialog and hands the order to ApiClient.pay, while the close icon
 * just dismisses.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.beldano.sdk.NorviTor;
import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.bean.EventData;
import com.beldano.sdk.bean.PayData;
import com.beldano.sdk.util.ClickUtils;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.ResourceUtil;

import app.api.ApiClient;

import java.math.BigDecimal;

public class PayConfirmDialog {

    /**
     * Only one dialog per instance; showPayConfirm replaces any earlier one.
     */
    public BaseDialog dialog;

    public void showPayConfirm(final PayData payData) {
        // 订单确认弹窗
        EventData.EventsBean eventsBean = new EventData.EventsBean();
        eventsBean.event = Constants.EventKey.APP_SHOW_CONFIRM_COIN_PAY;
        eventsBean.properties.put("goods_name", payData.goodsName);
        eventsBean.properties.put("goods", payData.goodsId);
        eventsBean.properties.put("amount", payData.getAmountDouble());
        MMKVUtils.saveEventData(eventsBean);

        final Activity activity = NorviTor.mActivity;

        dismissDialog();

        dialog = new BaseDialog.Builder(activity, "aw_dialog_coin_pay", PayConfirmDialog.class.getName())
                .widthDp(Constants.IS_LANDSCAPE ? 340 : 320)
                .addViewOnclick(ResourceUtil.getId(activity, "iv_close"),
                        v -> dismissDialog())
                .addViewOnclick(ResourceUtil.getId(activity, "bt_gopay"),
                        v -> startPay(payData, true, Constants.PayType.PAY_PC))
                .build();
        dialog.show();

        // Consuming the back key leaves the close icon and the pay button as the only ways out.
        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        TextView tvCashNum = dialog.findViewById(ResourceUtil.getId(activity, "tv_cash_num"));
        Button btPay = dialog.findViewById(ResourceUtil.getId(activity, "bt_gopay"));

        // The price is shown as the raw amount string after the yuan sign, while the button shows
        // ten times that amount.
        tvCashNum.setText("￥"+ payData.amount);
        // The amount must parse as a number, or parseDouble throws. For example, "6" gives 60.0,
        // which strips to 6E+1, and toPlainString prints it as "60"; "6.5" gives "65" and "1.12"
        // gives "11.2", as the product is taken in decimal.
        String coins = BigDecimal.valueOf(Double.parseDouble(payData.amount)).multiply(BigDecimal.TEN).stripTrailingZeros().toPlainString();
        btPay.setText(String.format("确认支付（%si币）", coins));
    }

    /**
     * The only caller passes true with Constants.PayType.PAY_PC.
     */
    public void startPay(final PayData payData, boolean isAccept, String payType) {
        // A false isAccept returns before the debounce, so nothing is logged or paid.
        if (!isAccept) {
            return;
        }

        // A rejected rapid tap returns before any event is logged or payment started.
        if (ClickUtils.isFastClick()) return;

        dismissDialog();

        EventData.EventsBean eventsBean = new EventData.EventsBean();
        eventsBean.event = Constants.EventKey.APP_PAY_START;
        eventsBean.properties.put("goods_name", payData.goodsName);
        eventsBean.properties.put("goods", payData.goodsId);
        eventsBean.properties.put("amount", payData.getAmountDouble());
        // The pay type is logged as the fixed platform-coin label, whatever payType is passed.
        eventsBean.properties.put("pay_type", "平台币");
        MMKVUtils.saveEventData(eventsBean);
        ApiClient.pay(payType, payData);
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
