/*
 * Starts account switches and the login that follows the splash screen. switchAccount raises the
 * shared switching flag before the logout request, and the logout's end in ApiClient clears it.
 * onSplashFinished chooses between an automatic token login and the account form, depending on the
 * stored token.
 */
package app.account;

import com.beldano.sdk.Constants;
import com.beldano.sdk.NorviTor;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.MMKVUtils;

import app.api.ApiClient;
import app.dialog.AccountRegisterDialog;
import app.login.LoginManager;

/**
 * 切换账号与闪屏结束后的登录入口。
 */
public class AccountSwitcher {

    /**
     * True from switchAccount until ApiClient.logout has ended (it resets the flag).
     */
    public static volatile boolean switching;

    public static boolean isSwitching() {
        return switching;
    }

    public static void switchAccount(int logoutType) {
        switching = true;
        ApiClient.logout(logoutType);
    }

    /**
     * A stored token logs in again automatically; otherwise the account form opens.
     */
    public static void onSplashFinished() {
        String token = MMKVUtils.getToken();
        if (!Kits.Empty.check(token)) {
            LoginManager.login(null, null, null, token, Constants.LoginType.LOGIN_TOKEN, true);
        } else {
            new AccountRegisterDialog().show(NorviTor.mActivity);
        }
    }
}
