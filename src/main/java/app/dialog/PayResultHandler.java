/*
 * Confirms an order with the server and reports the outcome to the game. checkPayResult queries by
 * the order's SDK order number. Either way the saved H5 pay result is cleared, then the game's
 * PayListener, if one is set, receives the game's own orderNum, and toast decides whether a
 * success or failure toast is shown. Only a confirmed payment is reported to the channel, and only
 * a failed one closes the progress dialog here.
 */
package app.dialog;

import com.beldano.sdk.ChannelManage;
import com.beldano.sdk.NorviTor;
import com.beldano.sdk.base.BaseHttpListener;
import com.beldano.sdk.base.BaseHttpResult;
import com.beldano.sdk.bean.PayData;
import com.beldano.sdk.callback.PayListener;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.ProgressDialogUtil;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.ToastUtil;

import app.api.ApiClient;
import app.net.ApiException;
import pay.DialogStack;

/**
 * 向服务器查询订单是否已支付，并通知游戏的支付监听。
 */
public class PayResultHandler {

    public void checkPayResult(final PayData data, final boolean toast) {
        ApiClient.queryOrder(data.getSdkOrderNum(), new BaseHttpListener<BaseHttpResult>() {
            @Override
            public void onNext(BaseHttpResult result) {
                super.onNext(result);
                MMKVUtils.saveH5PayResult(null);
                ChannelManage.payChannelReport(data);
                // A coin payment is made from the picker's confirmation, so the picker closes,
                // before the game is told: it may open the picker for its next order.
                if (data.isCoin()) {
                    DialogStack.close(PayDialog.class.getName());
                }
                // Read when the answer arrives, so a listener set or cleared while the query ran
                // is the one used.
                PayListener payListener = NorviTor.mPayListener;
                if (payListener != null) {
                    payListener.onSuccess(data.orderNum);
                }
                if (toast) {
                    ToastUtil.toast(ResourceUtil.getString("aw_pay_success"));
                }
            }

            @Override
            public void onFail(ApiException e) {
                // Not paid (402) or no answer. The server's message is not toasted: the outcome
                // toast below stands for it.
                ProgressDialogUtil.getInstance().close();
                MMKVUtils.saveH5PayResult(null);
                PayListener payListener = NorviTor.mPayListener;
                if (payListener != null) {
                    payListener.onFail(data.orderNum);
                }
                if (toast) {
                    ToastUtil.toast(ResourceUtil.getString("aw_pay_fail"));
                }
            }
        });
    }
}
