/*
 * Decides what follows a login and keeps the real-name and play-time fields of the stored user.
 * afterLogin reads the user saved by the login, then either queues the real-name prompt or checks
 * the play limit, and always starts the version check, whose answer drives the popup queue.
 * saveAuthInfo writes the verification answer back, so that later checks find a verified user.
 */
package app.account;

import com.beldano.sdk.bean.LoginResultBean;
import com.beldano.sdk.util.MMKVUtils;

import app.dialog.AppUpdateDialog;
import app.dialog.AuthNameDialog;
import app.dialog.BindPhoneDialog;
import app.dialog.IndulgeHintDialog;
import app.dialog.PopupQueue;

/**
 * 登录后的流程与实名、防沉迷信息。
 */
public class SessionHelper {

    /**
     * Bind reminder, then real-name verification (queued) for an unverified user, or the play
     * limit of a verified one, then the version check, which ends by showing the next queued popup.
     */
    public static void afterLogin() {
        BindPhoneDialog.checkBindReminder();
        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        if (userInfo != null && !"1".equals(userInfo.is_cert)) {
            PopupQueue.add(AuthNameDialog::showAuthName);
        } else if (userInfo != null) {
            checkPlayLimit(userInfo.is_adult, userInfo.left_play_time, userInfo.msg, false);
        }
        AppUpdateDialog.startCheckVersion();
    }

    /**
     * @return true when a minor has no play time left; the indulge hint is shown unless quiet.
     */
    public static boolean checkPlayLimit(int isAdult, int leftPlayTime, String msg, boolean quiet) {
        // Only isAdult equal to 1 is exempt, and no time left means zero or less. For example,
        // isAdult 0 with leftPlayTime 0 returns true, while leftPlayTime 30 returns false.
        if (isAdult != 1 && leftPlayTime <= 0) {
            if (!quiet) {
                IndulgeHintDialog.show(msg);
            }
            return true;
        }
        return false;
    }

    /**
     * Marks the stored user as verified with the values of the verification answer. The user
     * record has no field for sex or birth date, so those are not kept.
     */
    public static void saveAuthInfo(int isAdult, int sex, int age, String birthDate, int leftPlayTime, String msg) {
        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        if (userInfo == null) {
            return;
        }
        // The string "1" is what afterLogin and ApiClient.pay test for a verified user.
        userInfo.is_cert = "1";
        userInfo.is_adult = isAdult;
        userInfo.age = age;
        userInfo.left_play_time = leftPlayTime;
        userInfo.msg = msg;
        MMKVUtils.saveUserInfo(userInfo);
    }
}
