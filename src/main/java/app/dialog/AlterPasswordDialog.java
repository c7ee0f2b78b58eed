/*
 * Lets the user change their password by entering the old one and the new one twice, each field
 * with its own show/hide toggle. It then sends all three to the server and caches the user info
 * that comes back. showDialog builds the dialog, wires the clicks and then looks up the six views
 * that the toggles and alter read. A forget-password link opens ForgetPasswordDialog.
 */
package app.dialog;

import android.app.Activity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;

import com.beldano.sdk.NorviTor;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.base.BaseHttpListener;
import com.beldano.sdk.bean.LoginResultBean;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.ToastUtil;
import app.api.ApiClient;

public class AlterPasswordDialog {
    public BaseDialog dialog;
    public final HideReturnsTransformationMethod showPwMethod = HideReturnsTransformationMethod.getInstance();
    public final TransformationMethod hidePwMethod = PasswordTransformationMethod.getInstance();
    public EditText etOldPw, etNewPw, etAgainPw;
    public ImageView ivOldShow, ivNewShow, ivAgainShow;
    /**
     * Only isAgainPwShow has an explicit initializer; the other two are false as the Java default.
     * All three therefore start as hidden, matching the masked fields set in showDialog.
     */
    public boolean isOldPwShow, isNewPwShow, isAgainPwShow = false;
    /**
     * Captured when the instance is created. Both the views and the request use this activity even
     * if NorviTor.mActivity changes later.
     */
    public final Activity activity = NorviTor.mActivity;

    public void showDialog() {
        dismissDialog();
        dialog = new BaseDialog.Builder(activity, "aw_dialog_alter_pw", AlterPasswordDialog.class.getName())
                .widthDp(320)
                .addViewOnclick(ResourceUtil.getId(activity, "iv_close"), view -> dismissDialog())
                .addViewOnclick(ResourceUtil.getId(activity, "iv_old_show"), view -> {
                    isOldPwShow = !isOldPwShow;
                    showPw(etOldPw, isOldPwShow, ivOldShow);
                })
                .addViewOnclick(ResourceUtil.getId(activity, "iv_new_show"), view -> {
                    isNewPwShow = !isNewPwShow;
                    showPw(etNewPw, isNewPwShow, ivNewShow);
                })
                .addViewOnclick(ResourceUtil.getId(activity, "iv_again_show"), view -> {
                    isAgainPwShow = !isAgainPwShow;
                    showPw(etAgainPw, isAgainPwShow, ivAgainShow);
                })
                .addViewOnclick(ResourceUtil.getId(activity, "tv_forget_pw"), view -> ForgetPasswordDialog.show())
                .addViewOnclick(ResourceUtil.getId(activity, "tv_alter"), view -> alter())
                .build();
        dialog.show();
        ivOldShow = dialog.findViewById(ResourceUtil.getId(activity, "iv_old_show"));
        ivNewShow = dialog.findViewById(ResourceUtil.getId(activity, "iv_new_show"));
        ivAgainShow = dialog.findViewById(ResourceUtil.getId(activity, "iv_again_show"));
        etOldPw = dialog.findViewById(ResourceUtil.getId(activity, "et_old_pw"));
        etNewPw = dialog.findViewById(ResourceUtil.getId(activity, "et_new_pw"));
        etAgainPw = dialog.findViewById(ResourceUtil.getId(activity, "et_again_pw"));
        etOldPw.setTransformationMethod(hidePwMethod);
        etNewPw.setTransformationMethod(hidePwMethod);
        etAgainPw.setTransformationMethod(hidePwMethod);
    }

    /**
     * Shared by the three toggles. It swaps the field between plain and masked text, moves the
     * cursor to the end and switches the eye icon; a null view is skipped.
     */
    public final void showPw(EditText editText, boolean show, ImageView imageView) {
        if (editText != null) {
            editText.setTransformationMethod(show ? showPwMethod : hidePwMethod);
            editText.setSelection(editText.getText().length());
        }
        if (imageView != null) {
            imageView.setImageResource(ResourceUtil.getDrawableId(activity, show ? "aw_icon_pw_show" : "aw_icon_pw_hint"));
        }
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public final void alter() {
        String oldPw = etOldPw.getText().toString();
        String newPw = etNewPw.getText().toString();
        String againPw = etAgainPw.getText().toString();
        // All three entries must pass Kits.checkPW before the new and confirm entries are
        // compared. For example, "abc123" against "abc124" shows the mismatch toast and sends
        // nothing.
        if (Kits.checkPW(oldPw) && Kits.checkPW(newPw) && Kits.checkPW(againPw)) {
            if (!newPw.equals(againPw)) {
                ToastUtil.toast(ResourceUtil.getString("aw_pw_disagree_hint"));
                return;
            }
            // The confirmation is sent along with the new password even though the two are equal
            // at this point.
            ApiClient.alterPassword(activity, oldPw, newPw, againPw, new BaseHttpListener<LoginResultBean>() {
                @Override
                public void onNext(LoginResultBean loginResultBean) {
                    super.onNext(loginResultBean);
                    // The response's data replaces the whole cached user info, not just one field.
                    MMKVUtils.saveUserInfo(loginResultBean.data);
                    ToastUtil.toast(ResourceUtil.getString("aw_alter_pw_success"));
                    dismissDialog();
                }
            });
        }
    }
}
