/*
 * Shows customer-service contacts from Constants.KEFU_BEAN and hides any QQ, WeChat or phone row
 * whose value is empty. Opening saves an APP_CONTACT_SERVICE event; with no KEFU_BEAN it shows a
 * toast and builds no dialog. Tapping the QQ number opens contact_kefu in a browser, and tapping
 * the phone number opens the dialer.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.bean.SdkConfigBean;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.ToastUtil;

public class ContactServiceDialog {
    public BaseDialog dialog;

    public void show(Activity activity) {
        MMKVUtils.saveEventData(Constants.EventKey.APP_CONTACT_SERVICE);
        dismissDialog();
        SdkConfigBean.DataBean.KefuBean kefuBean = Constants.KEFU_BEAN;
        // The early return comes after dismissDialog, so any earlier dialog held by this instance
        // is still closed.
        if (kefuBean == null) {
            ToastUtil.toast(ResourceUtil.getString("aw_not_has_server_msg"));
            return;
        }
        dialog = new BaseDialog.Builder(activity, "aw_dialog_service", ContactServiceDialog.class.getName())
                .widthDp(320)
                .addViewOnclick(ResourceUtil.getId(activity, "iv_back"), view -> dismissDialog())
                .addViewOnclick(ResourceUtil.getId(activity, "tv_qq_number"), view -> {
                    // Read from Constants.KEFU_BEAN at click time rather than from the kefuBean
                    // local. The browser gets contact_kefu, while the label shows the qq field.
                    String qq = Constants.KEFU_BEAN.contact_kefu;
                    if (Kits.Empty.check(qq)) return;
                    Kits.App.openBrowser(activity, qq);
                })
                .addViewOnclick(ResourceUtil.getId(activity, "tv_phone_number"), view -> {
                    String phone = Constants.KEFU_BEAN.phone;
                    if (Kits.Empty.check(phone)) return;
                    // ACTION_DIAL with a tel: URI only fills in the dialer; the user still places
                    // the call. For example, a phone value of 12345 becomes tel:12345.
                    Uri data = Uri.parse("tel:" + phone);
                    Intent intent = new Intent(Intent.ACTION_DIAL, data);
                    activity.startActivity(intent);
                })
                .build();
        dialog.show();
        RelativeLayout rlQQ = dialog.findViewById(ResourceUtil.getId(activity, "qq"));
        RelativeLayout rlWx = dialog.findViewById(ResourceUtil.getId(activity, "wx"));
        RelativeLayout rlPhone = dialog.findViewById(ResourceUtil.getId(activity, "phone"));
        TextView tvQQNumber = dialog.findViewById(ResourceUtil.getId(activity, "tv_qq_number"));
        TextView tvWXNumber = dialog.findViewById(ResourceUtil.getId(activity, "tv_wx_number"));
        TextView tvPhoneNumber = dialog.findViewById(ResourceUtil.getId(activity, "tv_phone_number"));
        tvQQNumber.setText(kefuBean.qq);
        tvWXNumber.setText(kefuBean.weixin);
        tvPhoneNumber.setText(kefuBean.phone);
        // Each row is hidden on its own. Its text has already been set above even when the value
        // is empty.
        if (Kits.Empty.check(kefuBean.qq)) {
            rlQQ.setVisibility(View.GONE);
        }
        if (Kits.Empty.check(kefuBean.weixin)) {
            rlWx.setVisibility(View.GONE);
        }
        if (Kits.Empty.check(kefuBean.phone)) {
            rlPhone.setVisibility(View.GONE);
        }
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
