/*
 * Shows a confirm-exit dialog whose exit button closes it and ends the whole process with
 * System.exit(0). The back key is consumed, so back never closes it.
 */
package app.dialog;

import android.view.KeyEvent;

import com.beldano.sdk.NorviTor;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.util.ResourceUtil;

public class ExitDialog {

    public BaseDialog dialog;

    public void showExitDialog() {
        dismissExitDialog();
        dialog = new BaseDialog.Builder(NorviTor.mActivity, "aw_dialog_exit", ExitDialog.class.getName())
                .widthDp(340)
                .addViewOnclick(ResourceUtil.getId(NorviTor.mActivity, "tv_exit"), view -> {
                    dismissExitDialog();
                    System.exit(0);
                })
                .build();
        dialog.show();
        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
    }

    public void dismissExitDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
