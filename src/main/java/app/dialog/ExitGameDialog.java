/*
 * Shows a fixed-width modal that asks whether to leave the game. The cancel button only closes it
 * and reports onCancel; the confirm button closes it, reports onSuccess and then ends the process
 * through Kits. The dialog is kept in a field so that each show first closes the one before it.
 */
package app.dialog;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.callback.ExitListener;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.ResourceUtil;

/**
 * 退出游戏提示框
 *
 */
public class ExitGameDialog {

    public BaseDialog dialog;

    /**
     * 显示退出游戏提示框
     *
     * @param exitListener
     */
    public void show(Activity activity, ExitListener exitListener) {
        // Closes any dialog left by an earlier call on this instance, so repeated calls do not
        // stack two prompts.
        dismiss();
        dialog = new BaseDialog.Builder(activity, "aw_dialog_exit_game", ExitGameDialog.class.getName())
                .widthDp(300)
                //取消
                .addViewOnclick(ResourceUtil.getId(activity, "tv_cancel"), v -> {
                    dismiss();
                    if (exitListener != null) {
                        exitListener.onCancel();
                    }
                })
                //退出游戏
                .addViewOnclick(ResourceUtil.getId(activity, "tv_confirm"), v -> {
                    dismiss();
                    if (exitListener != null) {
                        exitListener.onSuccess();
                    }
                    // Runs after onSuccess, so the listener gets its callback before the process
                    // and task are killed.
                    Kits.killProcessAndTask();
                })
                .build();
        dialog.show();

        // Returning true for the back key consumes it, so the prompt can only be left through its
        // two buttons.
        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        ImageView ivLogo = dialog.findViewById(ResourceUtil.getId(activity, "iv_logo"));
        // With no logo resource name configured the image view is hidden; otherwise the drawable
        // is looked up by that name and shown.
        if (Kits.Empty.check(Constants.LOGO_RES)) {
            ivLogo.setVisibility(View.GONE);
        }
        else {
            ivLogo.setImageDrawable(ContextCompat.getDrawable(activity, ResourceUtil.getDrawableId(activity, Constants.LOGO_RES)));
        }
    }

    /**
     * 关闭退出游戏提示框
     */
    public final void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
