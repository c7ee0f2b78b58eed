/*
 * Hosts a payment web page in a full-screen dialog and reports the outcome when the dialog closes.
 * show sizes the dialog to the display, adds a JsBridge to the WebView and loads the URL; the
 * return, close and refresh buttons act on the page or the dialog. Closing through any of its
 * buttons ends in the dismiss listener, which clears the stored H5 pay intent and calls
 * handlePayResult. A result stored for the page goes to PayResultHandler; with none, the current
 * order is reported as cancelled.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldano.sdk.NorviTor;
import com.beldano.sdk.Constants;
import com.beldano.sdk.NorviTorNotifier;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.bean.PayData;
import com.beldano.sdk.util.DensityUtil;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.LogTool;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.WebViewConfigPayUtil;
import com.beldano.sdk.util.fastjson.FastJsonUtils;

import app.account.JsBridge;

/**
 * H5支付弹窗（整个Activity层）
 *
 */
public class H5PayDialog {

    public WebView webView;
    public BaseDialog dialog;
    public TextView titleView;
    /**
     * Kept from the last show call: url for loadUrl and payData for the cancel report.
     */
    public String url;
    public PayData payData;
    /**
     * Loaded on the first refresh tap and reused after that.
     */
    public Animation refreshAnimation;

    /**
     * H5支付命中后进行支付结果的校验
     */
    public final void handlePayResult() {
        try {
            // Reads a payment result kept in MMKV; null means none was stored.
            PayData data = MMKVUtils.getH5PayResult();
            if (data != null) {
                // The type strings wechat and alipay map to the SDK's pay type constants; any
                // other value passes through unchanged.
                if (!Kits.Empty.check(data.getPayType())) {
                    if (data.getPayType().equals("wechat")) {
                        data.setPayType(Constants.PayType.PAY_WEIXIN);
                    }
                    else if (data.getPayType().equals("alipay")) {
                        data.setPayType(Constants.PayType.PAY_ALIPAY);
                    }
                }
                new PayResultHandler().checkPayResult(data, true);
            }
            else {
                if (payData != null) {
                    // Without a stored result, the order number of the current payData is reported
                    // as cancelled.
                    NorviTorNotifier.payCancelListener(payData.orderNum);
                }
            }
        }
        catch (Exception e) {
            // Any exception is only logged, and then neither the result check nor the cancel
            // report is sent.
            LogTool.e(e);
        }
    }

    /**
     * 显示H5支付弹窗
     *
     * @param payData
     * @param url
     */
    public void show(PayData payData, String url) {
        final Activity activity = NorviTor.mActivity;
        this.url = url;
        this.payData = payData;
        // Closes a dialog held by this instance before a new one is built.
        dismiss();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // The dialog is sized to the full display width and height, converted from pixels to dp
        // for the builder.
        wm.getDefaultDisplay().getMetrics(outMetrics);

        dialog = new BaseDialog.Builder(activity, "aw_activity_web_pay", H5PayDialog.class.getName())
                .widthDp(DensityUtil.px2dip(outMetrics.widthPixels))
                .heightDp(DensityUtil.px2dip(outMetrics.heightPixels))
                //支付网页-支付口上报
                .addViewOnclick(ResourceUtil.getId(activity, "iv_close"), view -> {
                    //app_pay_window_close
                    MMKVUtils.saveEventData(Constants.EventKey.APP_CLOSE_PAY);

                    //取消支付.
                    // dismiss() fires the dismiss listener, whose handlePayResult tells the game
                    // once: the page's result, or the cancel when there is none.
                    dismiss();
                })
                .build();
        dialog.show();
        // Consuming the back key keeps the system from closing the dialog; page back navigation
        // goes through the return button instead.
        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface v) {
                LogTool.d("H5PayDialog的onDestroy");
                // The stored H5 pay intent is cleared before the result is checked.
                MMKVUtils.saveH5PayIndent(null);
                handlePayResult();
            }
        });
        ProgressBar progressBar = dialog.findViewById(ResourceUtil.getId(activity, "pb"));
        webView = dialog.findViewById(ResourceUtil.getId(activity, "webView"));
        WebViewConfigPayUtil.setWebViewConfig(webView);
        // Pages call this bridge under the name "norvitor".
        webView.addJavascriptInterface(new JsBridge(activity), "norvitor");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                if (progressBar != null) {
                    // The bar hides at 100 percent and shows again for any lower value, so a
                    // reload brings it back.
                    progressBar.setVisibility(newProgress == 100 ? View.INVISIBLE : View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Empty titles are skipped, so the title shown before stays.
                if (!Kits.Empty.check(title)) {
                    titleView.setText(title);
                }
            }
        });

        //返回按钮
        View returnView = dialog.findViewById(ResourceUtil.getId(activity, "return_view"));
        returnView.setOnClickListener(v -> onBackPressed());

        //关闭按钮
        View closeView = dialog.findViewById(ResourceUtil.getId(activity, "close_view"));
        closeView.setOnClickListener(v -> dialog.dismiss());

        //刷新按钮
        ImageView refreshView = dialog.findViewById(ResourceUtil.getId(activity, "refresh_view"));
        refreshView.setOnClickListener(v -> {
            // The animation starts from a post on the view, while the reload starts at once.
            refreshView.post(() -> {
                if (refreshAnimation == null) {
                    refreshAnimation = AnimationUtils.loadAnimation(activity, ResourceUtil.getAnimId(activity, "aw_anim_refresh"));
                }
                refreshView.startAnimation(refreshAnimation);
            });
            if (webView != null) {
                webView.reload();
            }
        });

        //标题
        titleView = dialog.findViewById(ResourceUtil.getId(activity, "title_text"));

        //加载URL
        LogTool.d("H5PayDialog-PayData: " + FastJsonUtils.toJson(payData));
        // Runs last, once the title view and the listeners are in place.
        loadUrl();
    }

    /**
     * 加载支付URL
     */
    public final void loadUrl() {
        // An empty or null url leaves the WebView without a page.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }


    /**
     * 返回按钮事件
     */
    public void onBackPressed() {
        // Steps back through the page history while there is any; at the first page the dialog
        // closes, which runs the result check.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            dialog.dismiss();
        }
    }

    /**
     * 关闭弹窗
     */
    public final void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
