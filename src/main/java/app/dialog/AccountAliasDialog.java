/*
 * Shows a dialog that lets the logged-in user set a display alias for their account, sends it to
 * the server and, on success, writes it into the cached user info. show builds the dialog on
 * NorviTor.mActivity, fills in the current shown account and keeps the input view in
 * etAccountAlias. The tv_alter click then runs alter, which reads that field, so alter needs show
 * to have run first. The success handler updates the stored user, shows a toast, reloads the float
 * ball's web view and closes the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.beldano.sdk.NorviTor;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.base.BaseHttpListener;
import com.beldano.sdk.base.BaseHttpResult;
import com.beldano.sdk.bean.LoginResultBean;
import com.beldano.sdk.floatball.FloatBallHelper;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.ToastUtil;
import app.api.ApiClient;

public class AccountAliasDialog {
    public EditText etAccountAlias;
    public BaseDialog dialog;

    public void show() {
        Activity activity = NorviTor.mActivity;
        // Any dialog this instance still holds is dismissed first, so repeated show calls on one
        // instance do not stack dialogs.
        dismissDialog();
        dialog = new BaseDialog.Builder(activity, "aw_dialog_set_account_alias", AccountAliasDialog.class.getName())
                .widthDp(320)
                .addViewOnclick(ResourceUtil.getId(activity, "iv_close"), view -> dismissDialog())
                .addViewOnclick(ResourceUtil.getId(activity, "tv_alter"), view -> alter(activity))
                .build();
        dialog.show();
        TextView tvAccount = dialog.findViewById(ResourceUtil.getId(activity, "tv_account"));
        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        // The label is filled only when a cached user exists; otherwise it keeps the layout's own
        // text.
        if (userInfo != null) {
            tvAccount.setText(ResourceUtil.getString("aw_current_account") + "：" + userInfo.show_account);
        }
        // The alter handler reads this field when clicked, so it must be assigned here before the
        // user can press tv_alter.
        etAccountAlias = dialog.findViewById(ResourceUtil.getId(activity, "et_account_alias"));
    }

    public final void alter(Activity activity) {
        String account = etAccountAlias.getText().toString();
        // Only text that Kits.checkAccountAlias accepts is sent to the server.
        if (Kits.checkAccountAlias(account)) {
            ApiClient.setAccountAlias(activity, account, new BaseHttpListener<BaseHttpResult>() {
                @Override
                public void onNext(BaseHttpResult baseHttpResult) {
                    super.onNext(baseHttpResult);
                    // The cached user is re-read and its show_account is replaced by the new
                    // alias, so later readers of MMKVUtils.getUserInfo see it. With no cached
                    // user, only the toast, the reload and the dismiss run.
                    LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
                    if (userInfo != null) {
                        userInfo.show_account = account;
                        MMKVUtils.saveUserInfo(userInfo);
                    }
                    ToastUtil.toast(ResourceUtil.getString("aw_account_alias_set_success"));
                    FloatBallHelper.get().webViewReLoad();
                    dismissDialog();
                }
            });
        }
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
