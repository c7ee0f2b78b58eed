/*
 * Keeps one singleton that places a floating ball in NorviTor.mActivity's content view and owns
 * the single web dialog that pages open in. showFloatBall reads mActivity, so it needs
 * NorviTor.init first, and it adds a view, so it belongs on the main thread. A tap records an
 * event and opens the customer-service menu page. showWebDialog reuses the same dialog for every
 * address, and webViewReLoad acts only while that dialog is showing.
 */
package com.beldano.sdk.floatball;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.beldano.sdk.Constants;
import com.beldano.sdk.NorviTor;
import com.beldano.sdk.util.DensityUtil;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.ResourceUtil;

import app.dialog.AgreementDialog;

/**
 * 悬浮球：登录后显示在游戏界面左上角，点击打开客服菜单网页。
 */
public class FloatBallHelper {

    private static final FloatBallHelper INSTANCE = new FloatBallHelper();

    private ImageView floatBall;
    /**
     * The one web dialog that the ball and the other screens open pages in.
     */
    private AgreementDialog webDialog;

    public static FloatBallHelper get() {
        return INSTANCE;
    }

    /**
     * Adds the ball to the current activity's content once; a later call for the same activity
     * does nothing.
     */
    public void showFloatBall() {
        final Activity activity = NorviTor.mActivity;
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Compares parents, so a second call in the same activity returns at once, while after the
        // activity changes a new ball is made for the new content and the old one stays where it
        // was.
        if (floatBall != null && floatBall.getParent() == content) {
            return;
        }
        floatBall = new ImageView(activity);
        floatBall.setImageResource(ResourceUtil.getDrawableId(activity, "aw_icon_float_ball"));
        // A 48dp square, e.g. (int)(48 * 3.0 + 0.5) = 144 px at density 3.0.
        int size = DensityUtil.dp2px(48);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START);
        int margin = DensityUtil.dp2px(8);
        params.setMargins(margin, margin, margin, margin);
        floatBall.setOnClickListener(v -> {
            MMKVUtils.saveEventData(Constants.EventKey.APP_CLICK_FLOAT_BALL);
            showWebDialog(Constants.KEFU_MENU_URL);
        });
        content.addView(floatBall, params);
    }

    public void showWebDialog(String url) {
        if (webDialog == null) {
            webDialog = new AgreementDialog();
        }
        webDialog.loadAgreement(NorviTor.mActivity, url);
    }

    /**
     * Reloads the open web page, e.g. after the user's data changed.
     */
    public void webViewReLoad() {
        // Returns quietly when the web dialog was never made, its inner dialog was never built, or
        // it is closed.
        if (webDialog == null || webDialog.dialog == null || !webDialog.dialog.isShowing()) {
            return;
        }
        WebView webView = webDialog.dialog.findViewById(ResourceUtil.getId(NorviTor.mActivity, "webView"));
        if (webView != null) {
            webView.reload();
        }
    }
}
