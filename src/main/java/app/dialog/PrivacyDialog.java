/*
 * Shows the first-start privacy consent dialog for an SDK config, with four tappable agreement
 * titles in its text. Rejecting notifies the game, reports an event and exits the process two
 * seconds later. Agreeing closes the dialog, caches the config, reports an event, shows a
 * permission hint popup under the tapped button and starts the permission request with that popup.
 * Each event is saved through MMKV and uploaded only when MMKVUtils says it still needs reporting.
 */
package app.dialog;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beldano.sdk.NorviTorNotifier;
import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.bean.EventData;
import com.beldano.sdk.bean.SdkConfigBean;
import com.beldano.sdk.util.DensityUtil;
import com.beldano.sdk.util.DeviceUtil;
import com.beldano.sdk.util.LogTool;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.MainLooper;
import com.beldano.sdk.util.PermissionsUtil;
import com.beldano.sdk.util.ResourceUtil;

import app.api.ApiClient;

/**
 * 隐私政策弹窗
 *
 */
public class PrivacyDialog {
    /**
     * Held so showDialog can close an earlier dialog of this instance.
     */
    public BaseDialog dialog;

    /**
     * 显示隐私政策弹窗
     * 接着会显示权限申请框
     *
     * @param activity
     * @param bean
     */
    public static void show(Activity activity, SdkConfigBean.DataBean bean) {
        // Posted to the main looper so the method can be called from threads other than the UI
        // thread.
        MainLooper.getInstance().post(new Runnable() {
            @Override
            public void run() {
                new PrivacyDialog().showDialog(activity, bean);
            }
        });
    }

    public final void showDialog(Activity activity, SdkConfigBean.DataBean bean) {
        dismiss();
        // The show event is reported before the dialog is built.
        reportEvent(bean, Constants.EventKey.APP_SHOW_AGREEMENT_PRIVACY);
        dialog = new BaseDialog.Builder(activity, "aw_dialog_first_start", PrivacyDialog.class.getName())
                .widthDp(320)
                //拒绝
                .addViewOnclick(ResourceUtil.getId(activity, "tv_reject"), v -> {
                    NorviTorNotifier.notifyAwPrivacy(false);
                    LogTool.isDebug = true;
                    reportEvent(bean, Constants.EventKey.APP_AGREEMENT_PRIVACY_CLICK_REJECT);
                    // The exit waits two seconds; the dialog is not dismissed on reject.
                    MainLooper.getInstance().postDelayed(() -> {
                        System.exit(0);
                    }, 2000);
                })
                //同意
                .addViewOnclick(ResourceUtil.getId(activity, "tv_agree"), v -> {
                    dismiss();

                    //隐私政策同意后，SDK配置信息进行缓存
                    MMKVUtils.saveSdkConfig(bean);
                    reportEvent(bean, Constants.EventKey.APP_AGREEMENT_PRIVACY_CLICK_AGREE);

                    //显示权限提示
                    PopupWindow permissionHint = showPermissionHint(activity, v);

                    //申请权限
                    PermissionsUtil.initPermission(activity, permissionHint);
                })
                .build();
        dialog.show();

        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        TextView tvPrivacy = dialog.findViewById(ResourceUtil.getId(activity, "tv_hint"));
        // The link ranges are found inside the text the layout already set on the view.
        String privacyStr = tvPrivacy.getText().toString();

        String childrenPrivacyStr = activity.getString(ResourceUtil.getStringId(activity, "aw_child_privacy_agreement"));

        //四段协议名称按固定长度依次排列，相邻两段之间隔一个字符
        int start1 = privacyStr.indexOf(childrenPrivacyStr);
        // With the child privacy title at index 10, the ranges come out as 10 to 18, 19 to 25, 26
        // to 32 and 33 to 44, end exclusive.
        int end1 = start1 + 8;

        int start2 = end1 + 1;
        int end2 = start2 + 6;

        int start3 = end2 + 1;
        int end3 = start3 + 6;

        int start4 = end3 + 1;
        int end4 = start4 + 11;

        SpannableString spannableString = new SpannableString(privacyStr);
        //儿童隐私
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AgreementDialog.open(activity, Constants.CHILDREN_URL);
            }
        };
        //用户协议
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AgreementDialog.open(activity, Constants.AGREEMENT_URL);
            }
        };
        //用户隐私
        ClickableSpan clickableSpan3 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AgreementDialog.open(activity, Constants.PRIVACY_URL);
            }
        };

        //第三方共享
        ClickableSpan clickableSpan4 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AgreementDialog.open(activity, Constants.THREE_SHARE_URL);
            }
        };
        // Each range gets a click span, an underline and the theme color; the clicks open
        // AgreementDialog on the children, agreement, privacy and three-share URLs in that order.
        spannableString.setSpan(clickableSpan1, start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(clickableSpan2, start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(clickableSpan3, start3, end3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(clickableSpan4, start4, end4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new UnderlineSpan(), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), start3, end3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), start4, end4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int colorId = ResourceUtil.getColorId(activity, "aw_theme_color");
        int color = ContextCompat.getColor(activity, colorId);
        spannableString.setSpan(new ForegroundColorSpan(color), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(color), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(color), start3, end3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(color), start4, end4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // LinkMovementMethod makes the ClickableSpans respond to taps; without it the text would
        // only look like links.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setText(spannableString);
    }

    /**
     * 上报事件统计
     *
     * @param bean
     * @param eventStr
     */
    public final void reportEvent(SdkConfigBean.DataBean bean, String eventStr) {
        // isNeedReport decides per event key; when it says no, nothing is saved or uploaded.
        if (MMKVUtils.isNeedReport(eventStr)) {
            EventData.EventsBean eventsBean = new EventData.EventsBean();
            eventsBean.event = eventStr;
            // Each event carries the device MAC under the mac property.
            eventsBean.properties.put("mac", DeviceUtil.getMac());
            MMKVUtils.saveEventData(eventsBean);
            // Uploads with the bean passed in, which for the show event has not been cached yet.
            ApiClient.uploadEventData(bean);
        }
    }

    /**
     * 关闭隐私政策弹窗
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * 隐私政策同意后，提示开启权限
     */
    public final PopupWindow showPermissionHint(Activity activity, View parent) {
        View view = activity.getLayoutInflater().inflate(ResourceUtil.getLayoutId(activity, "aw_dialog_permission_hint"), null);
        // The popup is 350 dp wide, wraps its height and is focusable.
        PopupWindow popupWindow = new PopupWindow(view, DensityUtil.dp2px(350), WindowManager.LayoutParams.WRAP_CONTENT, true);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int parentWidth = dm.widthPixels;
        // xOff is half the spare screen width, measured from the anchor's left edge: on a 1080 px
        // screen where 350 dp is 1050 px, xOff is (1080 - 1050) / 2 = 15.
        int xOff = (parentWidth - DensityUtil.dp2px(350)) / 2;
        // A yOff of -85 pixels moves the popup up from just below the anchor.
        popupWindow.showAsDropDown(parent, xOff, -85);
        popupWindow.setOutsideTouchable(false);
        return popupWindow;
    }
}
