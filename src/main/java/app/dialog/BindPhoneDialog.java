/*
 * Prompts the user to bind a phone number with an SMS code, either as a daily reminder or as a
 * required step that upgrades a visitor account. checkBindReminder applies the enable flag, bound
 * state, login type, same-day check and account age before it opens the dialog. The dialog wires a
 * send-code button that starts a countdown on success and a bind button that calls one of two
 * server paths. After a normal bind, the cached user info is marked as bound so later reminders
 * stop.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.net.ApiException;
import app.api.ApiClient;
import app.login.LoginManager;

import com.beldano.sdk.NorviTor;
import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.base.BaseHttpListener;
import com.beldano.sdk.base.BaseHttpResult;
import com.beldano.sdk.bean.LoginResultBean;
import com.beldano.sdk.floatball.FloatBallHelper;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.SendVerifyCodeUtil;
import com.beldano.sdk.util.ToastUtil;

import java.util.Date;

/**
 * 绑定手机弹窗
 */
public class BindPhoneDialog {

    //开启绑定提醒的规则
    public static boolean bindRequired;

    //重新绑定的间隔天数
    public static int rebindIntervalDays;

    /**
     * The inputs and the countdown helper are only set after showBindDialog runs, so the send and
     * bind handlers depend on it.
     */
    public BaseDialog bindDialog;
    public EditText phoneInput, codeInput;
    public SendVerifyCodeUtil sendCodeUtil;
    /**
     * Captured when the instance is created, so a later change of the current activity does not
     * reach this dialog.
     */
    public final Activity activity = NorviTor.mActivity;

    /**
     * The reminder path, with no token, keeps the close button and lets the back key work.
     */
    public void promptBindPhone() {
        showBindDialog(false, null);
    }

    /**
     * Each check returns early, so the dialog shows only for an unbound LOGIN_WEIXIN or
     * LOGIN_VISITOR user who has not had the reminder today and whose account is old enough.
     */
    public static void checkBindReminder() {
        //未开启绑定提醒则退出
        if (!bindRequired) return;

        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        if (userInfo == null) return;

        //已绑定手机号则退出
        if (userInfo.is_bind_mobile == 1) return;

        //需要登录类型不对则退出
        String type = userInfo.type;
        if (!type.equals(Constants.LoginType.LOGIN_WEIXIN)
                && !type.equals(Constants.LoginType.LOGIN_VISITOR)) {
            return;
        }

        //今天进过游戏则退出
        long lastEnterGameTime = MMKVUtils.getLastEnterGameTime();
        // The saved time is in milliseconds and is written below when the reminder shows, so the
        // reminder appears at most once per calendar day.
        if (Kits.isToday(new Date(lastEnterGameTime))) return;

        long newUserRegisterTime = userInfo.new_game_user_regtime;
        long elapsedSeconds = System.currentTimeMillis() / 1000 - newUserRegisterTime;
        // Registration time is in seconds and the division truncates: 200,000 seconds gives 2
        // days, which meets an interval of 2 but not 3. With an interval of 0 or less, any account
        // qualifies.
        long days = elapsedSeconds / (3600 * 24);
        if (days >= rebindIntervalDays) {
            MMKVUtils.setLastEnterGameTime(System.currentTimeMillis());
            new BindPhoneDialog().promptBindPhone();
        }
    }

    /**
     * 显示绑定提示弹窗
     *
     * @param bindSDK 当前是否需要绑定账号自动为true
     * @param token   绑定账号需要的凭证
     */
    public void showBindDialog(boolean bindSDK, String token) {
        // Closing any earlier dialog from this instance avoids a second copy on top.
        dismissBindDialog();
        MMKVUtils.saveEventData(Constants.EventKey.APP_SHOW_BIND_PHONE);
        bindDialog = new BaseDialog.Builder(activity, "aw_dialog_bind_phone", BindPhoneDialog.class.getName())
                .widthDp(320)
                .addViewOnclick(ResourceUtil.getId(activity, "iv_close"), view -> {
                    dismissBindDialog();
                })
                .addViewOnclick(ResourceUtil.getId(activity, "tv_send"), view -> {
                    sendVerifyCode(bindSDK);
                })
                .addViewOnclick(ResourceUtil.getId(activity, "tv_bind"), view -> {
                    submitBind(activity, bindSDK, token);
                })
                .build();
        bindDialog.show();
        phoneInput = bindDialog.findViewById(ResourceUtil.getId(activity, "et_phone"));
        codeInput = bindDialog.findViewById(ResourceUtil.getId(activity, "et_verify"));
        TextView sendText = bindDialog.findViewById(ResourceUtil.getId(activity, "tv_send"));
        sendCodeUtil = new SendVerifyCodeUtil(sendText);
        // The required mode changes the hint, hides the close icon while keeping its space, and
        // consumes the back key, so binding is the only way forward.
        if (bindSDK) {
            ((TextView) bindDialog.findViewById(ResourceUtil.getId(activity, "tv_hint")))
                    .setText(ResourceUtil.getString("aw_first_bind_phone_hint"));
            bindDialog.findViewById(ResourceUtil.getId(activity, "iv_close")).setVisibility(View.INVISIBLE);
            bindDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        }
    }

    /**
     * 发送手机验证码
     */
    public void sendVerifyCode(boolean bindSDK) {
        // An invalid number sends nothing and gives no feedback from this method.
        String phone = phoneInput.getText().toString();
        if (Kits.checkPhone(phone)) {
            ApiClient.sendVerifyCode(activity,
                    bindSDK, phone, new BaseHttpListener<BaseHttpResult>() {
                        @Override
                        public void onFail(ApiException e) {
                            super.onFail(e);
                            // Error type 401 closes the dialog instead of leaving it open.
                            if (e.getType() == 401) {
                                dismissBindDialog();
                            }
                        }

                        @Override
                        public void onNext(BaseHttpResult result) {
                            super.onNext(result);
                            //开启倒计时
                            sendCodeUtil.send();
                            ToastUtil.toast(ResourceUtil.getString("aw_verify_is_send"));
                        }
                    });
        }
    }

    /**
     * 提交绑定
     */
    public void submitBind(Activity mActivity, boolean bindSDK, String token) {
        // Both the number and the code must be valid, or the tap does nothing.
        String phone = phoneInput.getText().toString();
        String code = codeInput.getText().toString();
        if (Kits.checkPhone(phone) && Kits.checkVerifyCode(code)) {
            // The required mode upgrades the visitor with the given token and returns, so the
            // cache update and web reload below apply only to the normal bind.
            if (bindSDK) {//游客提权
                LoginManager.upgradeVisitor(phone, code, token, new BaseHttpListener<LoginResultBean>() {
                    @Override
                    public void onNext(LoginResultBean result) {
                        super.onNext(result);
                        dismissBindDialog();
                    }
                });
                return;
            }
            String userToken = MMKVUtils.getToken();
            ApiClient.bindPhone(mActivity,
                    phone, code, userToken, new BaseHttpListener<BaseHttpResult>() {
                        @Override
                        public void onFail(ApiException e) {
                            super.onFail(e);
                            if (e.getType() == 401) {
                                dismissBindDialog();
                            }
                        }

                        @Override
                        public void onNext(BaseHttpResult result) {
                            super.onNext(result);
                            // Marking the cached user as bound makes later checkBindReminder calls
                            // stop at the bound check.
                            LoginResultBean.DataBean bean = MMKVUtils.getUserInfo();
                            if (bean != null) {
                                bean.is_bind_mobile = 1;
                                bean.mobile = phone;
                                MMKVUtils.saveUserInfo(bean);
                            }
                            ToastUtil.toast(ResourceUtil.getString("aw_bind_success"));
                            dismissBindDialog();
                            FloatBallHelper.get().webViewReLoad();
                        }
                    });
        }
    }

    public void dismissBindDialog() {
        if (bindDialog != null) {
            bindDialog.dismiss();
        }
    }

}
