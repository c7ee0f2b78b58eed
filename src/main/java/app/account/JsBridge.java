/*
 * Receives calls from web pages. payResult stores the parsed PayData as the H5 pay result, and
 * rechargeResult passes the amount string unchanged to RechargeHelper.
 */
package app.account;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.beldano.sdk.bean.PayData;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.MainLooper;
import com.beldano.sdk.util.fastjson.FastJsonUtils;

import app.dialog.H5PayDialog;
import pay.DialogStack;
import recharge.RechargeHelper;

/**
 * 网页调用的接口，注册名为 "norvitor"。页面的调用不在主线程上。
 */
public class JsBridge {

    private final Activity activity;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * H5支付页面的支付结果：保存后关闭H5支付弹窗（其关闭监听再校验结果）。
     */
    @JavascriptInterface
    public void payResult(String json) {
        MMKVUtils.saveH5PayResult(FastJsonUtils.fromJson(json, PayData.class));
        // The close is posted to the main thread because page calls arrive on another thread.
        // Saving first means the result is already stored when the dialog's close listener reads
        // it.
        MainLooper.getInstance().post(() -> DialogStack.close(H5PayDialog.class.getName()));
    }

    /**
     * 平台币充值成功，amount 为充值金额。
     */
    @JavascriptInterface
    public void rechargeResult(String amount) {
        RechargeHelper.recharge(amount);
    }
}
