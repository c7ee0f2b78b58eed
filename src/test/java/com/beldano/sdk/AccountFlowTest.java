/*
 * Drives the SDK's account screens end to end under Robolectric against a local HTTP server. Each
 * test starts the server with a config through start, opens a dialog or triggers a login, fills
 * fields and clicks views by id, then waits on the main looper until a dialog appears or closes.
 * Assertions read the stored user from MMKVUtils, toasts, shown dialogs, icons and the service web
 * page's loads and reloads. Several tests chain flows, so register must finish with its form
 * closed before the next screen opens. Static flags on the dialog classes are set before the call
 * that reads them.
 */
package com.beldano.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.alibaba.fastjson.JSONObject;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.bean.*;
import com.beldano.sdk.floatball.FloatBallHelper;
import com.beldano.sdk.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.*;
import java.util.stream.Collectors;

import app.account.AccountSwitcher;
import app.dialog.*;
import app.login.LoginManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The account flow: login, auto-login, the post-login popups and the account screens. */
public class AccountFlowTest extends SdkTestCase {

    private static final String PHONE = "13800138000";

    /** The stand-in, the splash over and the config values the screens read. */
    private void start(JSONObject config) throws Exception {
        // The server comes first, so requests from the screens opened afterwards reach it.
        startServer(config);
        // The real-name dialog refuses to open before the splash is done, as
        // authNameGuardsBonusAndIcons shows, so it is marked done here.
        SplashAdDialog.splashDone = true;
        AuthNameDialog.tipMessage = "请实名";
        // Points the service menu at the local server so the web dialog's page loads from it;
        // tests compare loaded URLs against this value.
        Constants.KEFU_MENU_URL = server.baseUrl() + "menu/service";
    }

    private void type(Dialog d, String id, String text) {
        ((EditText) view(d, id)).setText(text);
    }

    private static String str(String name) {
        return ResourceUtil.getString(name);
    }

    private static LoginResultBean.DataBean user() {
        return MMKVUtils.getUserInfo();
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private void hasIcon(Dialog d, String id, String drawable) {
        ImageView v = view(d, id);
        // Compares the resource id the shown drawable was created from with the id of the named
        // drawable, so the check does not depend on bitmap contents.
        assertEquals(ResourceUtil.getDrawableId(activity, drawable), shadowOf(v.getDrawable()).getCreatedFromResId());
    }

    /** The page of the web dialog (float ball, service menu). */
    private WebView page() {
        // Takes the webView from whichever AgreementDialog is showing; the float ball and the
        // service menu open their pages there.
        return view(shown(AgreementDialog.class), "webView");
    }

    /** Fills in and submits the account form as a user would, until it closes on login. */
    private void register(String name) throws Exception {
        new AccountRegisterDialog().show(activity);
        Dialog d = latestDialog();
        type(d, "et_account", name);
        type(d, "et_pw", "secret1");
        allowClick();
        click(d, "tv_register");
        // Waits for the form to close, which happens once registration has logged in, so later
        // steps find a stored user.
        waitFor("login", () -> !d.isShowing());
    }

    private void sendCode(Dialog d) throws Exception {
        click(d, "tv_send");
        // Reading the code only after the send button turns disabled keeps the lookup behind the
        // code request.
        waitFor("code sent", () -> !view(d, "tv_send").isEnabled());
        type(d, "et_verify", server.lastCode(PHONE));
    }

    private void submit(Dialog d, String name, String idCard) throws Exception {
        type(d, "et_name", name);
        type(d, "et_idcard", idCard);
        allowClick();
        click(d, "tv_certification");
    }

    /** An ID card number of someone born that day, with its GB 11643 check digit. */
    private static String idCard(LocalDate birth) {
        // Area code, eight-digit birth date and a three-digit sequence make 17 digits; 1990-05-17
        // gives 11010119900517123.
        String s = "110101" + birth.toString().replace("-", "") + "123";
        int sum = 0;
        // Digit i weighs 2^(17-i) mod 11, so i = 0 weighs 128 mod 11 = 7 and i = 16 weighs 2; for
        // 11010119900517123 the sum is 202.
        for (int i = 0; i < 17; i++) sum += (s.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        // The sum mod 11 picks the check character: 202 mod 11 = 4 gives '8', so 1990-05-17 yields
        // 110101199005171238, and a remainder of 2 would give X.
        return s + "10X98765432".charAt(sum % 11);
    }

    @Test
    public void accountFormChecksThenRegisters() throws Exception {
        // The Toutiao channel makes login and register events go through GameReportHelper, whose
        // log lines are checked below.
        metaData.putString("AW_SDK_CHANNEL_TYPE", "toutiao");
        ChannelManage.init();
        ChannelManage.initTouTiao();
        start(testConfig());
        new AccountRegisterDialog().show(activity);
        Dialog d = latestDialog();
        // Starts from an empty form; each later click fixes one field and meets the next check,
        // account before password.
        click(d, "tv_register");
        assertEquals(str("aw_please_input_account"), lastToast());
        // A three-letter account is refused by length.
        type(d, "et_account", "abc");
        click(d, "tv_register");
        assertEquals(str("aw_account_lenght_hint"), lastToast());
        type(d, "et_account", "newbie");
        // A five-character password is refused; the seven-character one below passes.
        type(d, "et_pw", "12345");
        click(d, "tv_register");
        assertEquals(str("aw_pw_length_hint"), lastToast());
        type(d, "et_pw", "secret1");
        click(d, "tv_register");
        // Success closes the form, stores a LOGIN_USER with a token and brings up the real-name
        // dialog.
        waitFor(AuthNameDialog.class);
        assertFalse(d.isShowing());
        assertEquals("LOGIN_USER", user().type);
        assertNotNull(user().token);
        List<String> reports = ShadowLog.getLogsForTag("GameReportHelper").stream()
                .map(l -> l.msg).collect(Collectors.toList());
        // Login is reported before register, each with type LOGIN_USER and true.
        assertEquals(Arrays.asList("onEventLogin LOGIN_USER true", "onEventRegister LOGIN_USER true"), reports);
        assertTrue(content().getChildAt(0) instanceof ImageView);
    }

    @Test
    public void autoLoginAfterSplash() throws Exception {
        start(testConfig());
        register("tokenman");
        // Closes the real-name popup so only the auto-login dialogs follow.
        waitFor(AuthNameDialog.class).dismiss();
        String token = user().token;
        // The game starts again.
        NorviTor.mActivity = activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpdateDialog.versionChecking = false;
        AccountSwitcher.onSplashFinished();
        // With a stored token, finishing the splash logs in again and shows the account name and
        // user icon in AlreadyLoginDialog.
        Dialog hint = waitFor(AlreadyLoginDialog.class);
        assertEquals("tokenman", text(hint, "tv_account"));
        hasIcon(hint, "iv_head", "aw_icon_account_user_selected");
        // The re-login stores a new token.
        assertNotEquals(token, user().token);
        // Nothing is added to the content view while the hint shows; after 1.5 s of looper time
        // the hint is gone and one view has been added.
        assertEquals(0, content().getChildCount());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(hint.isShowing());
        assertEquals(1, content().getChildCount());
        waitFor(AuthNameDialog.class);
        // A token the server no longer knows, then none: the account form.
        LoginResultBean.DataBean u = user();
        // A token the server does not accept sends onSplashFinished to the account form instead of
        // the hint.
        u.token = "expired";
        MMKVUtils.saveUserInfo(u);
        AccountSwitcher.onSplashFinished();
        waitFor(AccountRegisterDialog.class).dismiss();
        // With no stored user the form is shown at once, without waiting on the server.
        MMKVUtils.saveUserInfo(null);
        AccountSwitcher.onSplashFinished();
        assertNotNull(shown(AccountRegisterDialog.class));
    }

    @Test
    public void postLoginPopupsInTurn() throws Exception {
        start(testConfig());
        // With binding required, a visitor login brings the bind-phone dialog as well.
        BindPhoneDialog.bindRequired = true;
        LoginManager.login(null, null, null, null, "LOGIN_VISITOR", false);
        waitFor(AuthNameDialog.class);
        // Shown dialogs are listed in the order they appeared; the bind dialog must come before
        // the real-name one.
        List<Dialog> order = ShadowDialog.getShownDialogs();
        int bind = order.indexOf(shown(BindPhoneDialog.class));
        assertTrue(bind >= 0 && bind < order.indexOf(shown(AuthNameDialog.class)));
    }

    private boolean reminds(String type, int bound, int days) {
        LoginResultBean.DataBean u = new LoginResultBean.DataBean();
        u.type = type;
        u.is_bind_mobile = bound;
        // Registration time in seconds, that many whole days back: 5 days gives now/1000 - 432000.
        u.new_game_user_regtime = System.currentTimeMillis() / 1000 - days * 86400L;
        MMKVUtils.saveUserInfo(u);
        // The reminder counts as shown when checkBindReminder added any dialog.
        int before = ShadowDialog.getShownDialogs().size();
        BindPhoneDialog.checkBindReminder();
        return ShadowDialog.getShownDialogs().size() > before;
    }

    @Test
    public void bindReminderRule() {
        // Reminds once registration is at least three days old, as the 2-day and 3-day cases below
        // show.
        BindPhoneDialog.rebindIntervalDays = 3;
        // Before bindRequired is set true here, even an unbound visitor past the interval gets
        // nothing.
        assertFalse(reminds("LOGIN_VISITOR", 0, 5));
        BindPhoneDialog.bindRequired = true;
        // Account users and already bound visitors are not reminded.
        assertFalse(reminds("LOGIN_USER", 0, 5));
        assertFalse(reminds("LOGIN_VISITOR", 1, 5));
        assertFalse(reminds("LOGIN_WEIXIN", 0, 2));
        assertTrue(reminds("LOGIN_WEIXIN", 0, 3));
        // Right after a reminder another check shows none, even for a different stored user;
        // moving the last game entry a day back brings the reminder again.
        assertFalse(reminds("LOGIN_VISITOR", 0, 5));
        MMKVUtils.setLastEnterGameTime(System.currentTimeMillis() - 86400000L);
        assertTrue(reminds("LOGIN_VISITOR", 0, 5));
    }

    @Test
    public void accountAlias() throws Exception {
        start(testConfig());
        register("aliasman");
        // Opens the service web page first so its reload after the change can be counted.
        FloatBallHelper.get().showWebDialog(Constants.KEFU_MENU_URL);
        new AccountAliasDialog().show();
        Dialog d = latestDialog();
        type(d, "et_account_alias", "小明");
        click(d, "tv_alter");
        waitFor("alias", () -> !d.isShowing());
        // The alias becomes the stored show_account, and the open page is reloaded once.
        assertEquals("小明", user().show_account);
        assertEquals(1, shadowOf(page()).getReloadInvocations());
        new AccountAliasDialog().show();
        // A newly opened alias dialog shows the new alias at the end of its account line.
        assertTrue(text(latestDialog(), "tv_account").endsWith("小明"));
    }

    @Test
    public void alterPassword() throws Exception {
        start(testConfig());
        register("pwman");
        new AlterPasswordDialog().showDialog();
        Dialog d = latestDialog();
        type(d, "et_old_pw", "wrong12");
        type(d, "et_new_pw", "newpass1");
        type(d, "et_again_pw", "newpass2");
        // Mismatched new passwords are refused at once, with no wait.
        click(d, "tv_alter");
        assertEquals(str("aw_pw_disagree_hint"), lastToast());
        type(d, "et_again_pw", "newpass1");
        click(d, "tv_alter");
        // A wrong old password shows the server's message as the toast and leaves the dialog open.
        waitFor("refusal", () -> "原密码错误".equals(lastToast()));
        assertTrue(d.isShowing());
        LoginResultBean.DataBean u = user();
        // show_account is made stale so the check below proves a successful change sets it back to
        // the account name.
        u.show_account = "stale";
        MMKVUtils.saveUserInfo(u);
        type(d, "et_old_pw", "secret1");
        click(d, "tv_alter");
        waitFor("change", () -> !d.isShowing());
        assertEquals(str("aw_alter_pw_success"), lastToast());
        assertEquals("pwman", user().show_account);
    }

    @Test
    public void bindPhoneThenForgetPassword() throws Exception {
        start(testConfig());
        register("phoneman");
        // Left open so the reset below can be seen closing it.
        new AlterPasswordDialog().showDialog();
        ForgetPasswordDialog.show();
        Dialog f = waitFor(ForgetPasswordDialog.class);
        // Unbound: the forget form asks for a phone number and hides the bound-number row.
        assertEquals(View.VISIBLE, view(f, "et_phone").getVisibility());
        assertEquals(View.GONE, view(f, "ll_my_phone").getVisibility());
        f.dismiss();
        // The service page is opened to count reloads after the bind and after the reset.
        FloatBallHelper.get().showWebDialog(Constants.KEFU_MENU_URL);
        new BindPhoneDialog().promptBindPhone();
        Dialog b = latestDialog();
        type(b, "et_phone", PHONE);
        sendCode(b);
        click(b, "tv_bind");
        waitFor("bind", () -> !b.isShowing());
        assertEquals(1, (int) user().is_bind_mobile);
        assertEquals(PHONE, user().mobile);
        assertEquals(1, shadowOf(page()).getReloadInvocations());
        ForgetPasswordDialog.show();
        Dialog g = waitFor(ForgetPasswordDialog.class);
        // Bound: the number is shown in place of the input, and the code is sent to it.
        assertEquals(View.GONE, view(g, "et_phone").getVisibility());
        assertEquals(PHONE, text(g, "tv_my_phone"));
        assertEquals(View.VISIBLE, view(g, "ll_my_phone").getVisibility());
        sendCode(g);
        type(g, "et_new_pw", "newpass1");
        type(g, "et_again_pw", "newpass1");
        click(g, "tv_alter");
        waitFor("reset", () -> !g.isShowing());
        // A successful reset closes the password dialog too and reloads the page a second time.
        assertNull(shown(AlterPasswordDialog.class));
        assertEquals(2, shadowOf(page()).getReloadInvocations());
    }

    @Test
    public void visitorUpgrade() throws Exception {
        start(testConfig());
        LoginManager.login(null, null, null, null, "LOGIN_VISITOR", false);
        waitFor("visitor", () -> user() != null);
        String token = user().token;
        // The stored user is removed, so the user checked below is the one the upgrade stored.
        MMKVUtils.saveUserInfo(null);
        BindPhoneDialog bind = new BindPhoneDialog();
        // true opens the first-bind variant, with its own hint text and the close button hidden.
        bind.showBindDialog(true, token);
        Dialog d = bind.bindDialog;
        assertEquals(str("aw_first_bind_phone_hint"), text(d, "tv_hint"));
        assertEquals(View.INVISIBLE, view(d, "iv_close").getVisibility());
        type(d, "et_phone", PHONE);
        sendCode(d);
        click(d, "tv_bind");
        waitFor("upgrade", () -> !d.isShowing());
        assertEquals(PHONE, user().mobile);
        // Upgrading keeps the visitor's token and adds the phone.
        assertEquals(token, user().token);
    }

    @Test
    public void authNameGuardsBonusAndIcons() throws Exception {
        JSONObject config = testConfig();
        // Bonus on: the submit button reads as get-bonus and the message appears in tv_auth_bonus.
        config.getJSONObject("red_white").fluentPut("name_auth_repacket", 1).put("name_auth_repacket_msg", "送红包");
        start(config);
        // Before the splash ends, showAuthName only toasts a wait message.
        SplashAdDialog.splashDone = false;
        AuthNameDialog.showAuthName();
        idle();
        assertEquals(str("aw_please_wait_sdk_init"), lastToast());
        SplashAdDialog.splashDone = true;
        LoginResultBean.DataBean u = new LoginResultBean.DataBean();
        // An already certified user gets a toast instead of the dialog.
        u.is_cert = "1";
        MMKVUtils.saveUserInfo(u);
        AuthNameDialog.showAuthName();
        idle();
        assertEquals(str("aw_is_real_name"), lastToast());
        MMKVUtils.saveUserInfo(null);
        // A show while the game's activity is gone does not block the later ones.
        NorviTor.mActivity = Robolectric.buildActivity(Activity.class).setup().destroy().get();
        new AuthNameDialog().showDialog(null, false, "", false);
        NorviTor.mActivity = activity;
        AuthNameDialog.showAuthName();
        Dialog d = waitFor(AuthNameDialog.class);
        assertEquals(str("aw_get_bonus"), text(d, "tv_certification"));
        assertEquals("送红包", text(d, "tv_auth_bonus"));
        // Submitting with empty fields shows the white-user hint.
        click(d, "tv_certification");
        assertEquals(str("aw_real_hint_white_user"), lastToast());
        // Icons update as the user types: a Latin name is marked wrong, and a Chinese name with a
        // middle dot passes.
        type(d, "et_name", "Tom");
        hasIcon(d, "iv_name_hint", "aw_icon_error");
        type(d, "et_name", "欧阳·娜娜");
        hasIcon(d, "iv_name_hint", "aw_icon_pass");
        String id = idCard(LocalDate.of(1990, 5, 17));
        // The real check digit is 8, so the last digit becomes 0 and the number is marked wrong;
        // the ternary keeps this true for any date.
        type(d, "et_idcard", id.substring(0, 17) + (id.endsWith("0") ? "1" : "0"));
        hasIcon(d, "iv_idcard_hint", "aw_icon_error");
        type(d, "et_idcard", id);
        hasIcon(d, "iv_idcard_hint", "aw_icon_pass");
        // Clearing the field hides the icon rather than marking it wrong.
        type(d, "et_idcard", "");
        assertEquals(View.GONE, view(d, "iv_idcard_hint").getVisibility());
    }

    @Test
    public void authNameChecksThenResumesPayment() throws Exception {
        start(testConfig());
        register("payer");
        Dialog d = waitFor(AuthNameDialog.class);
        PayData pay = new PayData();
        pay.amount = "6.00";
        pay.orderNum = "G1";
        // A payment that needs real-name first is held in pendingPayData until verification
        // succeeds.
        AuthNameDialog.postShowAuthName(false, new PayHandData("PAY_ALIPAY", pay));
        waitFor("payment kept", () -> AuthNameDialog.pendingPayData != null);
        String id = idCard(LocalDate.of(1990, 5, 17));
        // Checks run in this order: both empty, name empty, a non-Chinese name, then an ID of 16
        // digits.
        submit(d, "", "");
        assertEquals(str("aw_please_input_idcard_and_name"), lastToast());
        submit(d, "", id);
        assertEquals(str("aw_please_input_name"), lastToast());
        submit(d, "Tom", id);
        assertEquals(str("aw_please_input_name"), lastToast());
        submit(d, "张三", id.substring(0, 16));
        assertEquals(str("aw_idcard_error_hint"), lastToast());
        submit(d, "张三", id);
        // Verification opens the held payment in H5PayDialog, closes the form and stores is_cert
        // 1.
        waitFor(H5PayDialog.class);
        assertFalse(d.isShowing());
        assertEquals("1", user().is_cert);
    }

    @Test
    public void minorGetsIndulgeHint() throws Exception {
        start(testConfig());
        register("kiddo");
        // A birth date ten years back makes an under-age user.
        submit(waitFor(AuthNameDialog.class), "张小明", idCard(LocalDate.now().minusYears(10)));
        Dialog first = waitFor(IndulgeHintDialog.class);
        String msg = text(first, "tv_msg");
        assertTrue(msg.contains("未成年"));
        // The minor's is_cert is stored as 0, not 1.
        assertEquals("0", user().is_cert);
        // An empty message reuses the last one, and the new dialog replaces the old one.
        IndulgeHintDialog.show("");
        Dialog d = waitFor(IndulgeHintDialog.class);
        assertEquals(msg, text(d, "tv_msg"));
        assertFalse(first.isShowing());    // replaced, not stacked
        assertTrue(IndulgeHintDialog.isShowing);
        // Switching account logs out and opens the account form.
        click(d, "tv_switch_account");
        waitFor(AccountRegisterDialog.class);
        assertNull(user());
        // Verified now: the next login checks the play time left.
        register("kiddo");
        assertEquals(msg, text(waitFor(IndulgeHintDialog.class), "tv_msg"));
    }

    @Test
    public void authNameContactAndSwitch() throws Exception {
        start(testConfig());
        register("switcher");
        Dialog d = waitFor(AuthNameDialog.class);
        // Contact opens the service menu URL in the web dialog.
        click(d, "contact_service");
        assertEquals(Constants.KEFU_MENU_URL, shadowOf(page()).getLastLoadedUrl());
        // Without a gift code, switching closes the form, logs out and opens the account form.
        click(d, "tv_switch_account");
        assertFalse(d.isShowing());
        waitFor(AccountRegisterDialog.class).dismiss();
        assertNull(user());
        register("switcher");
        // With a gift code and image set, switching first shows RetainGiftDialog with the code and
        // a tagged image; switching from there logs out and closes the real-name dialog.
        Constants.GIFT_CODE = "GIFT8";
        Constants.GIFT_IMG_URL = server.baseUrl() + "gift.png";
        click(waitFor(AuthNameDialog.class), "tv_switch_account");
        Dialog gift = shown(RetainGiftDialog.class);
        assertEquals("GIFT8", text(gift, "tv_gift_code"));
        assertNotNull(view(gift, "iv_gift_code").getTag());
        click(gift, "tv_switch_account");
        waitFor(AccountRegisterDialog.class);
        assertNull(user());
        assertNull(shown(AuthNameDialog.class));
    }

    @Test
    public void switchAccountDialog() throws Exception {
        start(testConfig());
        register("leaver");
        // With a logo resource set the logo shows; a null logo below hides it.
        Constants.LOGO_RES = "aw_icon_float_ball";
        SwitchAccountDialog.showSwitchAccount();
        idle();
        Dialog d = shown(SwitchAccountDialog.class);
        // Four taps leave debug logging off; the fifth turns it on.
        for (int i = 0; i < 4; i++) click(d, "switch_iv_logo");
        assertFalse(LogTool.isDebug);
        click(d, "switch_iv_logo");
        assertTrue(LogTool.isDebug);
        // Confirm logs out and opens the account form.
        click(d, "tv_confirm");
        waitFor(AccountRegisterDialog.class);
        assertNull(user());
        Constants.LOGO_RES = null;
        SwitchAccountDialog.showSwitchAccount();
        idle();
        assertEquals(View.GONE, view(shown(SwitchAccountDialog.class), "switch_iv_logo").getVisibility());
    }

    @Test
    public void floatBall() throws Exception {
        start(testConfig());
        register("baller");
        FloatBallHelper.get().showFloatBall();
        // The content holds one view; clicking it opens the service menu and records
        // app_click_float_ball.
        assertEquals(1, content().getChildCount());
        content().getChildAt(0).performClick();
        idle();
        assertEquals(Constants.KEFU_MENU_URL, shadowOf(page()).getLastLoadedUrl());
        assertTrue(MMKVUtils.getEventData().events.stream().anyMatch(e -> "app_click_float_ball".equals(e.event)));
    }
}
