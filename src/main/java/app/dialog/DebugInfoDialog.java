/*
 * Shows diagnostic details (user id, channel id, IMEI values, OAID, app and SDK versions and
 * package name) and copies them all to the clipboard on request. Each value is appended to the
 * label text the layout already holds, so the layout supplies the captions. showWithHint stores a
 * fallback id, used only when no user is cached, and then calls showDialog. The back key is
 * swallowed, so only the close icon ends the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.beldano.sdk.NorviTor;
import com.beldano.sdk.ChannelManage;
import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.bean.LoginResultBean;
import com.beldano.sdk.util.DeviceUtil;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.ToastUtil;

public class DebugInfoDialog {
    /**
     * Shown in the user-id row only when no cached user exists. It stays set from an earlier
     * showWithHint call on the same instance.
     */
    public String hintText;
    public TextView tvUserId;
    public TextView tvChannelId;
    public TextView tvImei;
    public TextView tvImei2;
    public TextView tvOaid;
    public TextView tvVersion;
    public TextView tvPackageName;
    /**
     * Captured once when the instance is created.
     */
    public final Activity activity = NorviTor.mActivity;
    public BaseDialog dialog;

    public void showWithHint(String userIdOrKey) {
        this.hintText = userIdOrKey;
        showDialog();
    }

    public void showDialog() {
        dismissDialog();
        // The copy handler reads the text views only when clicked, and showDialog assigns them
        // right after dialog.show().
        dialog = new BaseDialog.Builder(activity, "aw_dialog_show_hint_msg", DebugInfoDialog.class.getName())
                .widthDp(320)
                .addViewOnclick(ResourceUtil.getId(activity, "iv_close"), view -> dismissDialog())
                .addViewOnclick(ResourceUtil.getId(activity, "tv_copy"), view -> {
                    // 用户ID
                    StringBuilder builder = new StringBuilder()
                            .append(tvUserId.getText().toString())
                            .append("\n")
                            // 渠道ID
                            .append(tvChannelId.getText().toString())
                            .append("\n")
                            // IMEI
                            .append(tvImei.getText().toString())
                            .append("\n")
                            // OAID
                            .append(tvOaid.getText().toString())
                            .append("\n")
                            // IMEI2
                            .append(tvImei2.getText().toString())
                            .append("\n")
                            // 版本
                            .append(tvVersion.getText().toString())
                            .append("\n")
                            // 包名
                            .append(tvPackageName.getText().toString())
                            .append("\n");
                    // Lines are copied in the order user id, channel, IMEI, OAID, IMEI2, version,
                    // package name, each followed by a newline. Rows hidden with GONE are still
                    // copied with their caption and appended value.
                    Kits.App.copyClipboard(activity, builder.toString());
                    ToastUtil.toast(ResourceUtil.getString("aw_clipboard_is_copy"));
                })
                .build();
        dialog.show();
        // Swallow the back key so the dialog stays open
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> keyCode == KeyEvent.KEYCODE_BACK);
        tvUserId = dialog.findViewById(ResourceUtil.getId(activity, "tv_userid"));
        tvChannelId = dialog.findViewById(ResourceUtil.getId(activity, "tv_channel_id"));
        tvImei = dialog.findViewById(ResourceUtil.getId(activity, "tv_imei"));
        tvImei2 = dialog.findViewById(ResourceUtil.getId(activity, "tv_imei2"));
        tvOaid = dialog.findViewById(ResourceUtil.getId(activity, "tv_oa_id"));
        tvVersion = dialog.findViewById(ResourceUtil.getId(activity, "tv_version_name"));
        tvPackageName = dialog.findViewById(ResourceUtil.getId(activity, "tv_package_name"));
        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        // A cached user's account wins; otherwise the hint is shown. With neither, the row is
        // hidden.
        if (userInfo != null) {
            tvUserId.setText(tvUserId.getText() + userInfo.account);
        } else {
            if (!Kits.Empty.check(hintText)) {
                tvUserId.setText(tvUserId.getText() + hintText);
            } else {
                tvUserId.setVisibility(View.GONE);
            }
        }
        tvChannelId.setText(tvChannelId.getText() + ChannelManage.channelId);
        tvImei.setText(tvImei.getText() + Constants.IMEI);
        // The IMEI, IMEI2 and OAID rows are hidden when their value is empty, after the text has
        // already been appended.
        tvImei.setVisibility(Kits.Empty.check(Constants.IMEI) ? View.GONE : View.VISIBLE);
        tvImei2.setText(tvImei2.getText() + Constants.IMEI2);
        tvImei2.setVisibility(Kits.Empty.check(Constants.IMEI2) ? View.GONE : View.VISIBLE);
        tvOaid.setText(tvOaid.getText() + Constants.OAID);
        tvOaid.setVisibility(Kits.Empty.check(Constants.OAID) ? View.GONE : View.VISIBLE);
        // Three values are joined with "&": app version name, app version code, then the SDK
        // version name. For example, the caption is followed by 1.2.0&12&3.4.1.
        tvVersion.setText(tvVersion.getText() + Kits.Package.getVersionName() + "&" + Kits.Package.getVersionCode() + "&" + Constants.SDKVersionName.VERSION_NAME);
        tvPackageName.setText(tvPackageName.getText() + DeviceUtil.getPackageName());
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
