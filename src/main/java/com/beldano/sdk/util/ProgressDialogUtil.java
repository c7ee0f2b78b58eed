package com.beldano.sdk.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 请求中的加载框（不可取消）
 */
public class ProgressDialogUtil {

    private static final ProgressDialogUtil instance = new ProgressDialogUtil();

    private Dialog dialog;

    public static ProgressDialogUtil getInstance() {
        return instance;
    }

    public void show(Activity activity) {
        runOnMain(() -> {
            dismiss();
            if (ContextUtil.isDestroy(activity)) return;
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(new ProgressBar(activity));
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            dialog.show();
        });
    }

    public void close() {
        runOnMain(this::dismiss);
    }

    private void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MainLooper.getInstance().post(r);
        }
    }
}
