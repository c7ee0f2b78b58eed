/*
 * Shows a non-cancellable hint naming the account that is already logged in. After 1.5 seconds it
 * closes the hint, shows the float ball and runs SessionHelper.afterLogin. The account label and
 * avatar come from the cached user info; with no cached user the layout's defaults stay.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.bean.LoginResultBean;
import com.beldano.sdk.floatball.FloatBallHelper;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.MainLooper;
import com.beldano.sdk.util.ResourceUtil;
import app.account.SessionHelper;

public class AlreadyLoginDialog {
    public BaseDialog dialog;

    public void show(Activity activity) {
        dismissDialog();
        dialog = new BaseDialog.Builder(activity, "aw_dialog_already_login_hint", AlreadyLoginDialog.class.getName())
                .widthDp(320)
                .build();
        dialog.show();
        // Swallow the back key so the hint cannot be dismissed
        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        ImageView ivHeadView = dialog.findViewById(ResourceUtil.getId(activity, "iv_head"));
        TextView tvAccount = dialog.findViewById(ResourceUtil.getId(activity, "tv_account"));
        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        if (userInfo != null) {
            // show_account is preferred. When it is empty, the raw account name is shown instead.
            String account = userInfo.show_account;
            if (Kits.Empty.check(account)) {
                account = userInfo.account;
            }
            if (tvAccount != null) {
                tvAccount.setText(account);
            }
            // The avatar is picked by login type, with one selected icon each for phone, user and
            // visitor. Any other type leaves the layout's image.
            if (ivHeadView != null && !Kits.Empty.check(userInfo.type)) {
                switch (userInfo.type) {
                    case Constants.LoginType.LOGIN_PHONE:
                        ivHeadView.setImageResource(ResourceUtil.getDrawableId(activity, "aw_icon_account_phone_selected"));
                        break;
                    case Constants.LoginType.LOGIN_USER:
                        ivHeadView.setImageResource(ResourceUtil.getDrawableId(activity, "aw_icon_account_user_selected"));
                        break;
                    case Constants.LoginType.LOGIN_VISITOR:
                        ivHeadView.setImageResource(ResourceUtil.getDrawableId(activity, "aw_icon_account_visitor_selected"));
                        break;
                }
            }
        }
        // The builder registers no close button and the back key is swallowed, so this delayed
        // task on the main looper is what ends the hint and continues the login flow 1500 ms
        // later.
        MainLooper.getInstance().postDelayed(() -> {
            dismissDialog();
            FloatBallHelper.get().showFloatBall();
            SessionHelper.afterLogin();
        }, 1500);
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
