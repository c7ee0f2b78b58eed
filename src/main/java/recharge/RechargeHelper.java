/*
 * Adds a recharged amount to PayDialog's pending balance and, if a listener is registered, posts
 * its onSuccess to the main looper.
 */
package recharge;

import com.beldano.sdk.callback.RechargeCoinListener;
import com.beldano.sdk.util.MainLooper;

import app.dialog.PayDialog;

/**
 * 平台币充值结果：记入支付弹窗的待加余额，并通知其监听。
 */
public class RechargeHelper {

    private static volatile RechargeCoinListener rechargeCoinListener;

    public static void setRechargeCoinListener(RechargeCoinListener listener) {
        rechargeCoinListener = listener;
    }

    public static void recharge(String amount) {
        PayDialog.pendingBalance += Double.parseDouble(amount);
        // One read of the volatile field, so the null check and the post use the same listener.
        final RechargeCoinListener listener = rechargeCoinListener;
        if (listener != null) {
            MainLooper.getInstance().post(listener::onSuccess);
        }
    }
}
