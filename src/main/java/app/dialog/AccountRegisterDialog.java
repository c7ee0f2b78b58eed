/*
 * Shows an account and password form with a show/hide toggle, validates the input and hands the
 * account and an MD5 hash of the password to LoginManager.login with the LOGIN_USER type. show
 * saves an APP_REGISTER_ACCOUNT event, builds the dialog with three click handlers, then looks up
 * the views those handlers use and starts the password field masked. The isShowPw flag and the
 * view fields are shared between show and the handlers.
 */
package app.dialog;

import android.app.Activity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;

import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.util.ClickUtils;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.LogTool;
import com.beldano.sdk.util.MD5Util;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.ToastUtil;
import app.login.LoginManager;

public class AccountRegisterDialog {
    public BaseDialog dialog;
    public final HideReturnsTransformationMethod showPwMethod = HideReturnsTransformationMethod.getInstance();
    public final TransformationMethod hidePwMethod = PasswordTransformationMethod.getInstance();
    public EditText etAccount;
    public EditText etPw;
    public ImageView ivShow;
    /**
     * Starts false to match the masked method that show sets on etPw. Each iv_show click flips it.
     */
    public boolean isShowPw = false;

    public void show(Activity activity) {
        MMKVUtils.saveEventData(Constants.EventKey.APP_REGISTER_ACCOUNT);
        dismissDialog();
        dialog = new BaseDialog.Builder(activity, "aw_dialog_account_register", AccountRegisterDialog.class.getName())
                .widthDp(320)
                .addViewOnclick(ResourceUtil.getId(activity, "iv_back"), view -> dismissDialog())
                .addViewOnclick(ResourceUtil.getId(activity, "iv_show"), view -> {
                    isShowPw = !isShowPw;
                    etPw.setTransformationMethod(isShowPw ? showPwMethod : hidePwMethod);
                    // Puts the cursor back at the end after the transformation swap. For example,
                    // with 6 characters typed it sits at index 6.
                    etPw.setSelection(etPw.getText().length());
                    ivShow.setImageResource(ResourceUtil.getDrawableId(activity, isShowPw ? "aw_icon_pw_show" : "aw_icon_pw_hint"));
                })
                .addViewOnclick(ResourceUtil.getId(activity, "tv_register"), view -> {
                    String account = etAccount.getText().toString();
                    String pw = etPw.getText().toString();
                    // The checks run in order: empty account, then an account shorter than 4
                    // characters ("abc" is rejected, "abcd" passes), then Kits.checkPW on the
                    // password. The first failure stops the submit.
                    if (Kits.Empty.check(account)) {
                        ToastUtil.toast(ResourceUtil.getString("aw_please_input_account"));
                        return;
                    }
                    if (account.length() < 4) {
                        ToastUtil.toast(ResourceUtil.getString("aw_account_lenght_hint"));
                        return;
                    }
                    if (Kits.checkPW(pw)) {
                        // A submit that comes too soon after a previous one is dropped, so a
                        // double tap does not start two logins.
                        if (ClickUtils.isFastClick()) {
                            LogTool.e("快速登录防爆点击");
                            return;
                        }
                        // Only the MD5 hash of the password is passed on. The two nulls and false
                        // are passed as they stand.
                        LoginManager.login(account, MD5Util.md5Encode(pw), null,
                                null, Constants.LoginType.LOGIN_USER, false);
                    }

                })
                .build();
        dialog.show();
        etAccount = dialog.findViewById(ResourceUtil.getId(activity, "et_account"));
        etPw = dialog.findViewById(ResourceUtil.getId(activity, "et_pw"));
        ivShow = dialog.findViewById(ResourceUtil.getId(activity, "iv_show"));
        // Masked at start so the field matches isShowPw being false and the hint icon.
        etPw.setTransformationMethod(hidePwMethod);
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
