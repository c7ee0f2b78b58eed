package app.dialog;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldano.sdk.NorviTor;
import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.util.ContextUtil;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.MainLooper;
import com.beldano.sdk.util.ResourceUtil;

import app.account.AccountSwitcher;

/**
 * 防沉迷弹窗
 *
 */
public class IndulgeHintDialog {

    /**
     * The hint now shown. It is static, so that a later call closes the hint before it instead of
     * stacking a second one.
     */
    public static BaseDialog dialog;
    public final Activity activity;
    /**
     * Set before the listener and destroyed-activity checks. A registered listener leaves it true,
     * and a destroyed activity clears it again.
     */
    public static volatile boolean isShowing;
    public static volatile boolean hintPending;
    public static volatile String hintMessage;

    public IndulgeHintDialog() {
        activity = NorviTor.mActivity;
    }


    /**
     * 显示防沉迷弹窗
     */
    public static void show(String msg) {
        if (!Kits.Empty.check(msg)) {
            // An empty msg keeps the previous message, so a repeat call shows the last non-empty
            // text.
            hintMessage = msg;
        }
        MainLooper.getInstance().post(() -> new IndulgeHintDialog().showDialog());
    }

    public final void showDialog() {
        // While the update dialog is showing, only hintPending is set, and isShowing is left
        // unchanged.
        if (AppUpdateDialog.dialogShowing) {
            hintPending = true;
            return;
        }

        isShowing = true;

        dismiss();
        // A registered listener replaces the built-in dialog entirely.
        if (NorviTor.showIndulgeHintListener != null) {
            NorviTor.showIndulgeHintListener.showIndulgeHint();
            return;
        }

        //Activity已销毁则不显示
        if (ContextUtil.isDestroy(activity)) {
            isShowing = false;
            return;
        }

        dialog = new BaseDialog.Builder(activity, "aw_dialog_indulge_hint", IndulgeHintDialog.class.getName())
                .widthDp(320)
                //切换账号
                .addViewOnclick(ResourceUtil.getId(activity, "tv_switch_account"), v -> {
                    dismiss();
                    AccountSwitcher.switchAccount(Constants.LogoutType.SCREEN_TIME);
                })
                //退出游戏
                .addViewOnclick(ResourceUtil.getId(activity, "tv_confirm"), v -> {
                    dismiss();
                    System.exit(0);
                })
                .build();
        dialog.show();
        // Back is consumed, so the user must switch account or quit.
        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        // Only the dismissal of the hint now shown clears isShowing, not that of one it replaced.
        dialog.setOnDismissListener(d -> {
            if (d == dialog) isShowing = false;
        });

        ImageView ivLogo = dialog.findViewById(ResourceUtil.getId(activity, "iv_logo"));

        if (Kits.Empty.check(Constants.LOGO_RES)) {
            ivLogo.setVisibility(View.GONE);
        }
        else {
            ivLogo.setImageDrawable(ContextCompat.getDrawable(activity, ResourceUtil.getDrawableId(activity, Constants.LOGO_RES)));
        }

        TextView tvMsg = dialog.findViewById(ResourceUtil.getId(activity, "tv_msg"));
        tvMsg.setText(hintMessage);
    }

    public final void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
