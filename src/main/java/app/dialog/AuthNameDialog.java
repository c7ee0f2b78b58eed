/*
 * Shows a real-name verification dialog that takes a name and an ID card number and submits them
 * to the server. postShowAuthName posts checkAndShow to the main looper on a fresh instance.
 * checkAndShow stops if the splash phase has not finished, if an account switch is under way, or
 * if the stored user is already certified. It hands off to an external listener if one is set, and
 * otherwise fetches a config that chooses the bonus variant. showDialog builds the views, and
 * submitAuth validates the input, sends it and, on success, resumes any saved payment. Static
 * flags coordinate with the indulge-hint, update and splash dialogs.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldano.sdk.NorviTor;
import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.base.BaseHttpListener;
import com.beldano.sdk.bean.AuthNameBean;
import com.beldano.sdk.bean.LoginResultBean;
import com.beldano.sdk.bean.PayHandData;
import com.beldano.sdk.bean.RedWhiteConfigBean;
import com.beldano.sdk.floatball.FloatBallHelper;
import com.beldano.sdk.util.ClickUtils;
import com.beldano.sdk.util.ContextUtil;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.LogTool;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.MainLooper;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.ToastUtil;

import app.account.AccountSwitcher;
import app.account.SessionHelper;
import app.api.ApiClient;
import app.net.ApiException;
import app.widget.SimpleTextWatcher;

/**
 * Each show request creates a new instance, so per-instance fields hold only this build's views,
 * and static fields carry state between requests.
 */
public class AuthNameDialog {

    public String nameInput;
    public String idCardInput;

    public BaseDialog dialog;
    public ImageView nameHintIcon;
    public ImageView idCardHintIcon;
    public EditText nameEdit;
    public EditText idCardEdit;
    /**
     * Set when showDialog defers because the indulge-hint or update dialog is visible, and cleared
     * when the dialog actually opens.
     */
    public volatile static boolean pendingShow;
    /**
     * True from the moment showDialog commits to opening until the dialog's dismiss listener
     * fires, so a second request cannot stack another dialog on top.
     */
    public volatile static boolean dialogShowing;
    /**
     * When true, the switch-account button is hidden in each dialog built afterwards.
     */
    public volatile static boolean hideSwitchAccount;

    public Drawable passDrawable;
    public Drawable errorDrawable;

    /**
     * Parsed as HTML into the message view each time the dialog is built.
     */
    public static String tipMessage;    //提示
    public static boolean bonusEnabled;   //提示赠送红包
    public static String bonusMessage;    //提示文字
    /**
     * These three are static so that the certify button reads the values from the latest request
     * saved with save true, not from the request that first built the view.
     */
    public static PayHandData pendingPayData;    //待处理数据

    /**
     * While the indulge-hint dialog is visible this returns without setting pendingShow, so the
     * request is dropped rather than deferred; otherwise it posts a plain request with no payment
     * to resume.
     */
    public static void showAuthName() {
        if (IndulgeHintDialog.isShowing) {
            return;
        }

        postShowAuthName(false, null);
    }

    /**
     * Posting keeps the view building on the main thread, and the new instance means its dialog
     * field starts null.
     */
    public static void postShowAuthName(final boolean clickShowRealName, final PayHandData payData) {
        MainLooper.getInstance().post(() -> new AuthNameDialog().checkAndShow(clickShowRealName, payData));
    }

    public final void checkAndShow(final boolean clickShowRealName, final PayHandData payData) {
        if (!SplashAdDialog.splashDone) {
            ToastUtil.toast(ResourceUtil.getString("aw_please_wait_sdk_init"));
            return;
        }
        if (AccountSwitcher.isSwitching()) {
            return;
        }
        // On an instance created by postShowAuthName, dialog is still null, so this does nothing;
        // an already open dialog is caught later by the dialogShowing check.
        dismissDialog();

        //已经实名，弹吐司显示 提示用户已实名
        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        // A stored user whose is_cert equals "1" gets a toast instead of the dialog; with no
        // stored user the flow continues to the dialog.
        if (userInfo != null && userInfo.is_cert.equals("1")) {
            ToastUtil.toast(ResourceUtil.getString("aw_is_real_name"));
            return;
        }

        // A registered external listener takes over completely, and the server config is not
        // fetched.
        if (NorviTor.showAuthNameListener != null) {
            NorviTor.showAuthNameListener.showAuthName(true, clickShowRealName);
            return;
        }

        // The bonus variant is chosen only when the response has data with name_auth_repacket
        // equal to 1; a null response, null data, any other value or a failed request all lead to
        // the plain dialog with empty bonus text.
        ApiClient.getRedWhiteConfig(new BaseHttpListener<RedWhiteConfigBean>() {
            @Override
            public void onNext(RedWhiteConfigBean redWhiteConfigBean) {
                if (redWhiteConfigBean != null) {
                    RedWhiteConfigBean.DataBean dataBean = redWhiteConfigBean.data;
                    if (dataBean != null && dataBean.name_auth_repacket == 1) {
                        //弹窗 白名单，提示赠送红包
                        showDialog(payData, true, dataBean.name_auth_repacket_msg, true);
                        return;
                    }
                }
                showDialog(payData, false, "", true);
            }

            @Override
            public void onFail(ApiException e) {
                //普通弹窗
                showDialog(payData, false, "", true);
            }
        });
    }

    /**
     * Records an open event before any check, so the event is saved even when the method returns
     * early: when another dialog forces a deferral, when this dialog is already showing, or when
     * the activity is destroyed.
     */
    public void showDialog(final PayHandData payData, final boolean canGiftRedPacket, final String text,
                           final boolean save) {
        MMKVUtils.saveEventData(Constants.EventKey.APP_REALNAME_OPEN); //打开实名窗口
        if (save) {
            pendingPayData = payData;
            bonusEnabled = canGiftRedPacket;
            bonusMessage = text;
        }

        if (IndulgeHintDialog.isShowing) {
            pendingShow = true;
            return;
        }

        if (AppUpdateDialog.dialogShowing) {
            pendingShow = true;
            return;
        }

        if (dialogShowing) {
            LogTool.e("正在显示实名弹窗");
            return;
        }

        final Activity activity = NorviTor.mActivity;
        if (ContextUtil.isDestroy(activity)) return;

        // Both flags change before the views are built; only the dismiss listener attached below
        // clears dialogShowing again.
        dialogShowing = true;
        pendingShow = false;

        // The certify button reads the static pending fields at click time, so it submits the
        // payment and bonus choice of the latest saved request.
        dialog = new BaseDialog.Builder(activity, "aw_dialog_auth_name", AuthNameDialog.class.getName())
                .widthDp(320)
                .addViewOnclick(ResourceUtil.getId(activity, "tv_certification"),
                        v -> submitAuth(pendingPayData, bonusEnabled))
                .addViewOnclick(ResourceUtil.getId(activity, "contact_service"), v -> {
                    // With a menu URL configured, contact opens it in the web dialog; otherwise a
                    // contact dialog opens if the service-dialog flag is on.
                    if (!Kits.Empty.check(Constants.KEFU_MENU_URL)) {
                        FloatBallHelper.get().showWebDialog(Constants.KEFU_MENU_URL);
                    } else {
                        if (Constants.IS_SHOW_SERVICE_DIALOG) {
                            new ContactServiceDialog().show(activity);
                        }
                    }
                }).addViewOnclick(ResourceUtil.getId(activity, "tv_switch_account"), v -> {
                    // When both a gift code and a gift image are configured, the retain-gift
                    // dialog takes over; otherwise the event is logged, this dialog is closed and
                    // the account is switched.
                    if (!Kits.Empty.check(Constants.GIFT_CODE) && !Kits.Empty.check(Constants.GIFT_IMG_URL)) {
                        RetainGiftDialog.show();
                    } else {
                        //埋点
                        MMKVUtils.saveEventData(Constants.EventKey.APP_REALNAME_SWITCH);   //切换账号
                        dismissDialog();
                        AccountSwitcher.switchAccount(Constants.LogoutType.SCREEN_TIME);
                    }
                })
                .build();

        dialog.show();

        // Returning true for the back key consumes it, so back does not close the dialog.
        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        // Clears the shared flag on every dismissal path, whether from switching account or from a
        // successful submit.
        dialog.setOnDismissListener(dialog -> dialogShowing = false);

        TextView tvContactService = dialog.findViewById(ResourceUtil.getId(activity, "contact_service"));
        tvContactService.setVisibility(Kits.Empty.check(Constants.KEFU_MENU_URL) ? View.GONE : View.VISIBLE);

        // Loaded once per build and shared by both text watchers.
        passDrawable = ContextCompat.getDrawable(activity, ResourceUtil.getDrawableId(activity, "aw_icon_pass"));
        errorDrawable = ContextCompat.getDrawable(activity, ResourceUtil.getDrawableId(activity, "aw_icon_error"));

        TextView tvMsg = dialog.findViewById(ResourceUtil.getId(activity, "tv_msg"));
        tvMsg.setText(Html.fromHtml(tipMessage));

        nameEdit = dialog.findViewById(ResourceUtil.getId(activity, "et_name"));
        nameHintIcon = dialog.findViewById(ResourceUtil.getId(activity, "iv_name_hint"));
        nameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                if (Kits.Empty.check(text)) {
                    nameHintIcon.setVisibility(View.GONE);
                } else {
                    // Bullets, periods and ideographic full stops become middle dots before the
                    // check, so "A.B" is checked as "A·B"; the text in the field is left
                    // unchanged.
                    String name = text.replace("•", "·").replace(".", "·")
                            .replace("。", "·");
                    nameHintIcon.setVisibility(View.VISIBLE);
                    nameHintIcon.setImageDrawable(Kits.checkName(name) ? passDrawable : errorDrawable);
                }
            }
        });

        idCardEdit = dialog.findViewById(ResourceUtil.getId(activity, "et_idcard"));
        idCardHintIcon = dialog.findViewById(ResourceUtil.getId(activity, "iv_idcard_hint"));
        idCardEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                if (Kits.Empty.check(text)) {
                    idCardHintIcon.setVisibility(View.GONE);
                } else {
                    idCardHintIcon.setVisibility(View.VISIBLE);
                    // While typing, the ID card is checked with the flag false, whereas submitAuth
                    // passes true; an empty field hides the icon rather than showing an error.
                    idCardHintIcon.setImageDrawable(Kits.checkIdCard(text, false) ? passDrawable : errorDrawable);
                }
            }
        });

        TextView tvAuthBonus = dialog.findViewById(ResourceUtil.getId(activity, "tv_auth_bonus"));
        tvAuthBonus.setText(bonusMessage);
        // The bonus line shows only if bonusEnabled is true and bonusMessage is not empty; for
        // example, enabled with "" stays hidden because the check below overrides this line.
        tvAuthBonus.setVisibility(bonusEnabled ? View.VISIBLE : View.GONE);
        //如果text 为空则隐藏红包布局
        if (Kits.Empty.check(bonusMessage)) {
            tvAuthBonus.setVisibility(View.GONE);
        }

        ((TextView) dialog.findViewById(ResourceUtil.getId(activity, "tv_certification"))).setText(
                ResourceUtil.getString(bonusEnabled ? "aw_get_bonus" : "aw_promptly_auth"));
        if (hideSwitchAccount) {
            TextView tvSwitch = dialog.findViewById(ResourceUtil.getId(activity, "tv_switch_account"));
            tvSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * A rejected fast click returns at once. Checks then run in order: both fields empty (the
     * toast depends on canBonus), name empty, normalized name invalid, and ID card invalid, which
     * returns without a toast from this method.
     */
    public final void submitAuth(final PayHandData payData, boolean canBonus) {
        if (ClickUtils.isFastClick()) return;
        nameInput = nameEdit.getText().toString();
        idCardInput = idCardEdit.getText().toString();
        if (Kits.Empty.check(nameInput) && Kits.Empty.check(idCardInput)) {
            if (canBonus) {
                ToastUtil.toast(ResourceUtil.getString("aw_real_hint_white_user"));
            } else {
                ToastUtil.toast(ResourceUtil.getString("aw_please_input_idcard_and_name"));
            }
            return;
        }
        if (Kits.Empty.check(nameInput)) {
            ToastUtil.toast(ResourceUtil.getString("aw_please_input_name"));
            return;
        }
        // The normalized name, not the typed text, is what gets validated and sent.
        nameInput = nameInput.replace("•", "·").replace(".", "·")
                .replace("。", "·");
        if (!Kits.checkName(nameInput)) {
            ToastUtil.toast(ResourceUtil.getString("aw_please_input_name"));
            return;
        }

        if (!Kits.checkIdCard(idCardInput, true)) {
            return;
        }

        //埋点
        MMKVUtils.saveEventData(Constants.EventKey.APP_REALNAME_START);  //真实姓名认证开始
        // On success the dialog closes first. If the play-limit check returns true, the flow stops
        // before auth info is saved and before any payment resumes. Otherwise the info is saved,
        // the float ball web view reloads, and a pending payment with non-null payData is sent.
        ApiClient.authName(NorviTor.mActivity, nameInput, idCardInput, new BaseHttpListener<AuthNameBean>() {
            @Override
            public void onNext(AuthNameBean authNameBean) {
                super.onNext(authNameBean);
                dismissDialog();
                if (authNameBean != null) {
                    AuthNameBean.DataBean item = authNameBean.data;
                    if (item != null) {
                        if (SessionHelper.checkPlayLimit(item.is_adult, item.left_play_time,
                                item.msg, false)) {
                            return;
                        }
                        SessionHelper.saveAuthInfo(item.is_adult, item.sex, item.age,
                                item.birth_date, item.left_play_time, item.msg);
                        FloatBallHelper.get().webViewReLoad();
                        ToastUtil.toast(ResourceUtil.getString("aw_auth_success"));
                        if (payData != null && payData.payData != null) {
                            ApiClient.pay(payData.payType, payData.payData);
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing when this instance has not built a dialog.
     */
    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
