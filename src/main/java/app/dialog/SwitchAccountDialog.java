/*
 * Shows a confirmation dialog for switching account; confirming asks the server to log out with
 * the switch-account type and then closes the dialog. The logo also hides a debug toggle: five
 * taps within three seconds of the first tap flip LogTool.isDebug.
 */
package app.dialog;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.beldano.sdk.NorviTor;
import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.LogTool;
import com.beldano.sdk.util.MainLooper;
import com.beldano.sdk.util.ResourceUtil;

import app.api.ApiClient;

public class SwitchAccountDialog {

    public BaseDialog dialog;
    /**
     * These two fields form the tap-counting state for the hidden log toggle, and both live on
     * this instance only.
     */
    public int clickCount = 0;
    public long lastClickTime = 0;
    /**
     * Captured once at construction, so this instance keeps using the activity that was current
     * when it was made.
     */
    public final Activity activity;

    public SwitchAccountDialog() {
        activity = NorviTor.mActivity;
    }

    public static void showSwitchAccount() {
        // A fresh instance per request, posted so that the dialog is built on the main thread.
        MainLooper.getInstance().post(() -> new SwitchAccountDialog().show());
    }

    public final void show() {
        dismissDialog();

        dialog = new BaseDialog.Builder(activity, "aw_dialog_switch_account", SwitchAccountDialog.class.getName())
                .widthDp(320)
                .addViewOnclick(ResourceUtil.getId(activity, "tv_cancel"),
                        v -> {
                            dismissDialog();
                        })
                .addViewOnclick(ResourceUtil.getId(activity, "tv_confirm"), v -> {
                    ApiClient.logout(Constants.LogoutType.SWITCH_ACCOUNT);
                    dismissDialog();
                }).addViewOnclick(ResourceUtil.getId(activity, "switch_iv_logo"), v -> {
                    //连点5次切换日志开关
                    long curTime = System.currentTimeMillis();
                    // The window is measured from the first tap, not the previous one: taps at 0,
                    // 0.5, 1, 2 and 2.9 s count 1 to 5 and toggle, while a tap 3.1 s after the
                    // first restarts the count at 1.
                    if (0 == lastClickTime || curTime - lastClickTime > 3000) {
                        clickCount = 1;
                        lastClickTime = curTime;
                    } else {
                        clickCount++;
                    }
                    if (clickCount == 5) {
                        LogTool.isDebug = !LogTool.isDebug;
                        Log.d(LogTool.TAG_PUBLIC, LogTool.isDebug ? "打开日志" : "关闭日志");
                        // Resetting both fields makes the next tap start a new sequence through
                        // the zero check.
                        clickCount = 0;
                        lastClickTime = 0;
                    }
                })
                .build();
        dialog.show();

        ImageView ivLogo = dialog.findViewById(ResourceUtil.getId(activity, "switch_iv_logo"));
        // With no logo resource the logo view is hidden, which also leaves no way to tap the
        // hidden toggle.
        if (Kits.Empty.check(Constants.LOGO_RES)) {
            ivLogo.setVisibility(View.GONE);
        } else {
            ivLogo.setImageDrawable(ContextCompat.getDrawable(activity,
                    ResourceUtil.getDrawableId(activity, Constants.LOGO_RES)));
        }
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
