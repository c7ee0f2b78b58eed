/*
 * Runs the login request and everything that follows it. login wraps ApiClient.login. On success
 * it stores the answered user, closes the account form and sends the channel reports, then shows
 * either the already-logged-in hint or the float ball and the post-login popups. upgradeVisitor
 * stores the upgraded user before passing the answer on to the caller.
 */
package app.login;

import com.beldano.sdk.ChannelManage;
import com.beldano.sdk.NorviTor;
import com.beldano.sdk.base.BaseHttpListener;
import com.beldano.sdk.bean.LoginResultBean;
import com.beldano.sdk.floatball.FloatBallHelper;
import com.beldano.sdk.util.MMKVUtils;

import app.account.SessionHelper;
import app.api.ApiClient;
import app.dialog.AccountRegisterDialog;
import app.dialog.AlreadyLoginDialog;
import app.net.ApiException;
import pay.DialogStack;

/**
 * 登录流程：请求登录、保存用户、渠道上报，然后进入登录后的弹窗流程。
 */
public class LoginManager {

    /**
     * @param auto true for the token login after the splash: success shows the "already logged in"
     *             hint, failure falls back to the account form.
     */
    public static void login(String account, String password, String code, String token,
                             final String type, final boolean auto) {
        ApiClient.login(account, password, code, token, type, new BaseHttpListener<LoginResultBean>() {
            @Override
            public void onNext(LoginResultBean result) {
                super.onNext(result);
                LoginResultBean.DataBean data = result.data;
                // The answer carries the user's token, so the stored user holds it too.
                MMKVUtils.saveUserInfo(data);
                DialogStack.close(AccountRegisterDialog.class.getName());
                // The login report comes first: it is what allows the register report.
                ChannelManage.loginChannelReport(type);
                // Only is_new equal to 1 adds the register report; any other value sends just the
                // login report.
                if (data.is_new == 1) {
                    ChannelManage.registerChannelReport(type);
                }
                // On the automatic path neither the float ball nor afterLogin is started here.
                if (auto) {
                    new AlreadyLoginDialog().show(NorviTor.mActivity);
                } else {
                    FloatBallHelper.get().showFloatBall();
                    SessionHelper.afterLogin();
                }
            }

            @Override
            public void onFail(ApiException e) {
                // The base onFail runs for every failure. The form is reopened only for automatic
                // logins, because after a typed login it was never closed, since only success
                // closes it.
                super.onFail(e);
                // A stored token that no longer works leaves the user at the account form.
                if (auto) {
                    new AccountRegisterDialog().show(NorviTor.mActivity);
                }
            }
        });
    }

    /**
     * 游客升级为手机账号：保存升级后的用户，再交给调用方的监听。
     */
    public static void upgradeVisitor(String mobile, String code, String token,
                                      final BaseHttpListener<LoginResultBean> listener) {
        ApiClient.upgradeVisitor(mobile, code, token, new BaseHttpListener<LoginResultBean>() {
            @Override
            public void onNext(LoginResultBean result) {
                // Saved before the caller's onNext, so the caller already finds the upgraded user
                // in storage.
                MMKVUtils.saveUserInfo(result.data);
                listener.onNext(result);
            }

            @Override
            public void onFail(ApiException e) {
                // The caller's listener closes the loading dialog and toasts, so not here as well.
                listener.onFail(e);
            }
        });
    }
}
