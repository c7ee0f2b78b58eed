/*
 * Lets a logged-in user reset the password with a verification code. The static show posts
 * construction to the main looper. showDialog reads the cached user info and picks one of two
 * layouts by whether a mobile number is bound, then keeps the input views in fields that the click
 * handlers read later. Sending a code and submitting both go through ApiClient with the
 * boundMobile flag. A successful submit caches the returned user info, closes this dialog and the
 * alter-password dialog on the DialogStack, and reloads the float ball's web view.
 */
package app.dialog;

import android.app.Activity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldano.sdk.NorviTor;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.base.BaseHttpListener;
import com.beldano.sdk.base.BaseHttpResult;
import com.beldano.sdk.bean.LoginResultBean;
import com.beldano.sdk.floatball.FloatBallHelper;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.MainLooper;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.SendVerifyCodeUtil;
import com.beldano.sdk.util.ToastUtil;

import app.api.ApiClient;
import pay.DialogStack;

/**
 * 修改密码
 *
 */
public class ForgetPasswordDialog {

    public BaseDialog dialog;
    public final Activity activity;
    public final HideReturnsTransformationMethod hideReturnsTransformationMethod;
    public final TransformationMethod passwordTransformationMethod;
    public ImageView ivAgainPw;
    public ImageView ivNewPw;
    public EditText etNewPW;
    public EditText etAgainPw;
    public EditText etPhone;
    public EditText etVerify;
    /**
     * Decides both the layout and what is sent to the server; when true the phone input is hidden
     * and the bound number is shown instead.
     */
    public boolean boundMobile;
    /**
     * Current plain-text state of each password field; each eye click flips one and passes it to
     * togglePasswordVisibility.
     */
    public boolean pwShowNew = false;
    public boolean pwShowAgain = false;
    /**
     * Created at the end of showDialog on the send button and started only after a code request
     * succeeds.
     */
    public SendVerifyCodeUtil sendVerifyCodeUtil;

    public ForgetPasswordDialog() {
        hideReturnsTransformationMethod = HideReturnsTransformationMethod.getInstance();
        passwordTransformationMethod = PasswordTransformationMethod.getInstance();
        // The dialog is built on whatever activity NorviTor held when this instance was created.
        activity = NorviTor.mActivity;
    }


    /**
     * 显示忘记密码弹窗
     */
    public static void show() {
        // Runs on the main looper, so callers need not be on the UI thread; every call makes a new
        // instance.
        MainLooper.getInstance().post(() -> new ForgetPasswordDialog().showDialog());
    }

    public final void showDialog() {
        dismiss(false);
        LoginResultBean.DataBean bean = MMKVUtils.getUserInfo();
        // Without cached user info nothing is shown.
        if (bean == null) {
            return;
        }
        // An empty bind flag, as judged by Kits.Empty, also stops the dialog from showing.
        if (Kits.Empty.check(bean.is_bind_mobile)) {
            return;
        }
        // Only the value 1 counts as bound; any other value takes the unbound path, where the user
        // types a phone number.
        boundMobile = bean.is_bind_mobile == 1;

        dialog = new BaseDialog.Builder(activity, "aw_dialog_forget_pw", ForgetPasswordDialog.class.getName())
                .widthDp(320)
                //返回
                .addViewOnclick(ResourceUtil.getId(activity, "iv_back"), v -> dismiss(false))
                //密码明文切换
                .addViewOnclick(ResourceUtil.getId(activity, "iv_new_show"), v -> {
                    pwShowNew = !pwShowNew;
                    togglePasswordVisibility(etNewPW, pwShowNew, ivNewPw);
                })
                .addViewOnclick(ResourceUtil.getId(activity, "iv_again_show"), v -> {
                    pwShowAgain = !pwShowAgain;
                    togglePasswordVisibility(etAgainPw, pwShowAgain, ivAgainPw);
                })
                //发送验证码
                .addViewOnclick(ResourceUtil.getId(activity, "tv_send"), v -> {
                    requestVerifyCode();
                })
                //提交修改
                .addViewOnclick(ResourceUtil.getId(activity, "tv_alter"), v -> {
                    submit();
                })
                .build();

        dialog.show();

        ivNewPw = dialog.findViewById(ResourceUtil.getId(activity, "iv_new_show"));
        ivAgainPw = dialog.findViewById(ResourceUtil.getId(activity, "iv_again_show"));
        etNewPW = dialog.findViewById(ResourceUtil.getId(activity, "et_new_pw"));
        etAgainPw = dialog.findViewById(ResourceUtil.getId(activity, "et_again_pw"));
        // Both password fields start masked, matching the false initial values of pwShowNew and
        // pwShowAgain.
        etNewPW.setTransformationMethod(passwordTransformationMethod);
        etAgainPw.setTransformationMethod(passwordTransformationMethod);
        etPhone = dialog.findViewById(ResourceUtil.getId(activity, "et_phone"));
        etVerify = dialog.findViewById(ResourceUtil.getId(activity, "et_verify"));

        TextView tvHint = dialog.findViewById(ResourceUtil.getId(activity, "tv_hint"));
        LinearLayout llPhone = dialog.findViewById(ResourceUtil.getId(activity, "ll_my_phone"));
        TextView tvMyPhone = dialog.findViewById(ResourceUtil.getId(activity, "tv_my_phone"));


        if (boundMobile) {
            tvHint.setVisibility(View.GONE);
            llPhone.setVisibility(View.VISIBLE);
        }
        else {
            tvHint.setVisibility(View.VISIBLE);
            llPhone.setVisibility(View.GONE);
        }

        // The bound number is set even when its row is hidden.
        tvMyPhone.setText(bean.mobile);
        etPhone.setVisibility(boundMobile ? View.GONE : View.VISIBLE);

        TextView tvSend = dialog.findViewById(ResourceUtil.getId(activity, "tv_send"));
        sendVerifyCodeUtil = new SendVerifyCodeUtil(tvSend);
    }

    /**
     * 关闭
     *
     * @param success
     */
    public final void dismiss(boolean success) {
        // On success the alter-password dialog is also closed on the DialogStack by its class
        // name; both paths then close this dialog.
        if (success) {
            DialogStack.close(AlterPasswordDialog.class.getName());
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public final void requestVerifyCode() {
        // The phone text is read even when its field is hidden; ApiClient also receives
        // boundMobile and the forgetPwd scene name.
        String phone = etPhone.getText().toString();
        ApiClient.sendVerifyCode(activity, boundMobile, phone, "forgetPwd", new BaseHttpListener<BaseHttpResult>() {
            @Override
            public void onNext(BaseHttpResult result) {
                super.onNext(result);
                // The countdown helper starts only in onNext, so a failed request does not start
                // it.
                sendVerifyCodeUtil.send();
                ToastUtil.toast(ResourceUtil.getString("aw_verify_is_send"));
            }
        });
    }

    public final void togglePasswordVisibility(EditText editText, boolean show, ImageView imageView) {
        if (editText != null) {
            editText.setTransformationMethod(show ? hideReturnsTransformationMethod : passwordTransformationMethod);
            // Puts the cursor after the last character once the transformation method has changed.
            editText.setSelection(editText.getText().length());
        }
        if (imageView != null) {
            imageView.setImageResource(ResourceUtil.getDrawableId(activity, show ? "aw_icon_pw_show" : "aw_icon_pw_hint"));
        }
    }

    public final void submit() {
        String mobile = etPhone.getText().toString();
        String verify = etVerify.getText().toString();
        String password = etNewPW.getText().toString();
        String againPw = etAgainPw.getText().toString();

        // Checks run in order: code, new password, repeated password, then equality; the first
        // failure stops the submit. The phone number is not checked here.
        if (!Kits.checkVerifyCode(verify)) {
            return;
        }
        if (!Kits.checkPW(password)) {
            return;
        }
        if (!Kits.checkPW(againPw)) {
            return;
        }

        // Both entries must match exactly; for example abc123 and abc1234 may each pass checkPW
        // but stop here with the mismatch toast.
        if (!password.equals(againPw)) {
            ToastUtil.toast(ResourceUtil.getString("aw_pw_disagree_hint"));
            return;
        }

        // againPw is sent as the new password; after the equality check it is the same as
        // password.
        ApiClient.forgetPassword(activity, boundMobile, mobile, againPw, verify, new BaseHttpListener<LoginResultBean>() {
            @Override
            public void onNext(LoginResultBean bean) {
                super.onNext(bean);
                // The returned data replaces the cached user info first; the toast, the closing of
                // both dialogs and the web view reload follow in that order.
                MMKVUtils.saveUserInfo(bean.data);
                ToastUtil.toast(ResourceUtil.getString("aw_alter_pw_success"));
                dismiss(true);

                FloatBallHelper.get().webViewReLoad();
            }
        });
    }
}
