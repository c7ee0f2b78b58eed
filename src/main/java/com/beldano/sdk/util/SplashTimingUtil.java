package com.beldano.sdk.util;

import android.app.Dialog;
import android.widget.TextView;

/**
 * 开屏广告5秒倒计时，结束时关闭mDialog；两者被清空后停止
 */
public class SplashTimingUtil {

    public static Dialog mDialog;
    public static TextView tvSkip;

    public static void send() {
        tick(mDialog, 5);
    }

    private static void tick(Dialog dialog, int seconds) {
        // A newer splash or a dismissal replaces or clears the statics, which ends this countdown.
        if (mDialog == null || tvSkip == null || mDialog != dialog) return;
        if (seconds <= 0) {
            mDialog.dismiss();
            return;
        }
        tvSkip.setText("跳过 " + seconds);
        MainLooper.getInstance().postDelayed(() -> tick(dialog, seconds - 1), 1000);
    }
}
