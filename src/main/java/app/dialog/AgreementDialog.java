/*
 * Opens a dialog that shows an agreement page in a WebView sized to the screen, with an optional
 * logo and an agree button that closes it. open posts the work to the main looper and creates a
 * fresh instance on each call. loadAgreement checks the activity, the application and the URL
 * before building anything, and returns early if any check fails.
 */
package app.dialog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.beldano.sdk.NorviTor;
import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.util.ContextUtil;
import com.beldano.sdk.util.DensityUtil;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.LogTool;
import com.beldano.sdk.util.MainLooper;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.ToastUtil;
import com.beldano.sdk.util.WebViewConfigUtil;

public class AgreementDialog {
    public BaseDialog dialog;

    public static void open(Activity activity, String url) {
        MainLooper.getInstance().post(() -> {
            new AgreementDialog().loadAgreement(activity, url);
        });
    }

    public final void loadAgreement(Activity activity, String url) {
        // Runs before the checks, so an earlier dialog held by this instance closes even when the
        // new load is rejected.
        dismissDialog();
        if (ContextUtil.isDestroy(activity)) {
            return;
        }
        Application application = NorviTor.mApplication;
        if (ContextUtil.isDestroy(application)) {
            return;
        }
        // An empty URL shows a toast and builds no dialog.
        if (Kits.Empty.check(url)) {
            ToastUtil.toast(ResourceUtil.getString("aw_url_empty"));
            return;
        }
        WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // The screen size in pixels comes from the default display of the application's window
        // manager.
        wm.getDefaultDisplay().getSize(point);
        int width, height;
        // In landscape the width is two thirds of the screen width and the height is the full
        // screen height minus 40dp. In portrait the width is a fixed 320dp and the height is two
        // thirds of the screen height; for example, a 2340 px tall screen gives 1560 px.
        if (Constants.IS_LANDSCAPE) {
            width = point.x * 2 / 3;
        } else {
            width = DensityUtil.dp2px(320);
        }
        if (Constants.IS_LANDSCAPE) {
            height = point.y - DensityUtil.dp2px(40);
        } else {
            height = point.y * 2 / 3;
        }
        dialog = new BaseDialog.Builder(activity, "aw_dialog_agreement", AgreementDialog.class.getName())
                .width(width).height(height)
                .addViewOnclick(ResourceUtil.getId(activity, "tv_agree"), view -> dismissDialog())
                .build();
        dialog.show();
        ImageView imageView = dialog.findViewById(ResourceUtil.getId(activity, "iv_logo"));
        // With no LOGO_RES the logo view is set to GONE. Otherwise its drawable is resolved from
        // that resource name.
        if (Kits.Empty.check(Constants.LOGO_RES)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, ResourceUtil.getDrawableId(activity, Constants.LOGO_RES)));
        }
        WebView webView = dialog.findViewById(ResourceUtil.getId(activity, "webView"));
        // The WebView is configured before loadUrl so the settings apply to the page load.
        WebViewConfigUtil.setWebViewConfig(webView);
        webView.loadUrl(url);
        LogTool.e("url:" + url);
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
