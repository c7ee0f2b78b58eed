/*
 * Drives the payment screens end to end against SdkServer. login logs a user in through
 * LoginManager, can verify them through ApiClient.authName, sets their coin balance on the server,
 * and builds a 30-yuan order. Tests then open PayDialog, PayConfirmDialog, the H5 pay page or
 * CouponDialog and click through them. Every outcome the game would hear passes through the
 * PayListener installed in login, which appends to heard and then runs afterSuccess on success, so
 * a test can assert the exact sequence of callbacks. The placed order is read back from the
 * MMKVUtils pay indent to see its SDK order number, amount and coupon.
 */
package com.beldano.sdk;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beldano.sdk.base.BaseHttpListener;
import com.beldano.sdk.bean.AuthNameBean;
import com.beldano.sdk.bean.PayData;
import com.beldano.sdk.callback.PayListener;
import com.beldano.sdk.util.MD5Util;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.ResourceUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.account.JsBridge;
import app.account.SessionHelper;
import app.api.ApiClient;
import app.dialog.AuthNameDialog;
import app.dialog.CouponDialog;
import app.dialog.PayConfig;
import app.dialog.PayConfirmDialog;
import app.dialog.PayDialog;
import app.dialog.SplashAdDialog;
import app.login.LoginManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Payment: method picker, coin confirmation, verification first, H5 pay page, coupons, recharge. */
public class PayTest extends SdkTestCase {

    /**
     * Callbacks in arrival order, each as the outcome word followed by the order number passed to
     * it.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * The order that picker and payPage act on. Tests replace it before placing a second order in
     * the same test.
     */
    private PayData order;
    /**
     * Runs after each success is recorded. It does nothing unless a test sets it, as the coin test
     * does to open the next picker from inside the callback.
     */
    private Runnable afterSuccess = () -> { };

    /** A new user logged in through the stand-in (verified if asked) with coins, and a 30 yuan order. */
    private void login(JSONObject config, boolean verified, int coins) throws Exception {
        // The server goes first because startServer adds AW_SDK_URL to the meta-data that later
        // steps read.
        startServer(config);
        metaData.putString("AW_SDK_CHANNEL_TYPE", "toutiao");
        ChannelManage.init();
        ChannelManage.initTouTiao();
        // Only these two cash methods are configured; the picker test narrows the list to Alipay
        // to see the WeChat row hidden.
        Constants.PAY_TYPE_LIST = Arrays.asList("PAY_ALIPAY", "PAY_WEIXIN");
        // Points the recharge page at the server, and the short-coins test compares the loaded URL
        // with this value.
        Constants.PC_CHARGE_MENU = server.baseUrl() + "menu/recharge";
        PayConfig.pcAccountSwitch = 1;
        // Dev environment off by default: the coupon-hint test relies on this, while the other
        // coupon tests turn it on to have coupons fetched.
        PayConfig.IS_DEV_ENV = false;
        AuthNameDialog.tipMessage = "请实名";
        NorviTor.mPayListener = new PayListener() {
            public void onSuccess(String o) { heard.add("success " + o); afterSuccess.run(); }
            public void onFail(String o) { heard.add("fail " + o); }
            public void onCancel(String o) { heard.add("cancel " + o); }
        };
        // The password is passed as its MD5 digest.
        LoginManager.login("player6", MD5Util.md5Encode("secret66"), null, null, "LOGIN_USER", false);
        // The login's queued verification ends in this toast while the splash has not run.
        waitFor("login", () -> ResourceUtil.getString("aw_please_wait_sdk_init").equals(lastToast()));
        // The balance is set only after login, because it is keyed by the account the server
        // assigned, which is read from the saved user.
        server.setBalance(MMKVUtils.getUserInfo().account, coins);
        if (verified) {
            ApiClient.authName(activity, "张三", idCard(), new BaseHttpListener<AuthNameBean>() {
                public void onNext(AuthNameBean b) {
                    // onNext saves the returned adult flag, sex, age, birth date, play time and
                    // message, and the wait below holds until the saved user shows is_cert 1.
                    super.onNext(b);
                    SessionHelper.saveAuthInfo(b.data.is_adult, b.data.sex, b.data.age, b.data.birth_date,
                            b.data.left_play_time, b.data.msg);
                }
            });
            waitFor("verified", () -> "1".equals(MMKVUtils.getUserInfo().is_cert));
        }
        // Built last, so every test starts with an unchanged 30-yuan GAME1 order.
        order = order("GAME1");
    }

    private static PayData order(String num) {
        // A fresh object per call means a second payment carries its own order number into the
        // callbacks.
        PayData d = new PayData();
        d.goodsType = "gem";
        d.goodsName = "钻石";
        d.goodsId = "g60";
        d.goodsNum = 1;
        d.amount = "30";
        d.orderNum = num;
        return d;
    }

    /** An adult's ID card number ending in its GB 11643 check digit. */
    private static String idCard() {
        String s = "11010119900307123";
        int sum = 0;
        // Each of the 17 digits is weighted by 2^(17-i) mod 11; for the first digit that is 131072
        // mod 11, which is 7.
        for (int i = 0; i < 17; i++) sum += (s.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        // The weighted sum mod 11 indexes the check table: remainder 0 gives 1, and remainder 2
        // gives X.
        return s + "10X98765432".charAt(sum % 11);
    }

    /** The picker for the order, once the balance came. */
    private Dialog picker() throws Exception {
        new PayDialog().showPayDialog(order);
        Dialog d = latestDialog();
        // The balance label turns visible only once the balance has arrived, so waiting on it
        // keeps the later text assertions from racing that request.
        waitFor("balance", () -> view(d, "aw_coin_balance").getVisibility() == View.VISIBLE);
        return d;
    }

    /** Places the order as the picker does; the pay page it opens. */
    private Dialog payPage(String type) throws Exception {
        // Skips the picker, so no WeChat install or balance wait is needed to reach the pay page.
        ApiClient.pay(type, order);
        return openedPage();
    }

    private Dialog openedPage() throws Exception {
        // The page counts as open once the newest dialog is showing and has a refresh_view, which
        // marks it as the H5 pay page.
        waitFor("pay page", () -> latestDialog().isShowing() && view(latestDialog(), "refresh_view") != null);
        return latestDialog();
    }

    private void installWeChat() {
        PackageInfo wx = new PackageInfo();
        // Registering a package under the WeChat name lets the picker's WeChat path go ahead.
        wx.packageName = "com.tencent.mm";
        shadowOf(application.getPackageManager()).installPackage(wx);
    }

    private static JsBridge bridge(Dialog page) {
        // Fetches the object the page registered under the JavaScript name norvitor, so tests can
        // call it as the page's script would.
        return (JsBridge) shadowOf((WebView) page.findViewById(ResourceUtil.getId(page.getContext(), "webView")))
                .getJavascriptInterface("norvitor");
    }

    /** The page's result as the stand-in's cashier page sends it. */
    private void pageResult(Dialog page) {
        PayData r = MMKVUtils.getPayIndent();
        // The saved indent is the order as placed. Its payType is mapped to the page's own names,
        // wechat or alipay, before being sent back through the bridge.
        r.payType = r.payType.equals("PAY_WEIXIN") ? "wechat" : "alipay";
        bridge(page).payResult(JSON.toJSONString(r));
        // idle runs the main-thread work that the result posts, such as closing the page.
        idle();
    }

    private static boolean purchaseReported(String type) {
        // Matches the exact purchase line: goods type, name, id, count, method, currency, success
        // flag and the 30-yuan amount.
        return ShadowLog.getLogsForTag("GameReportHelper").stream()
                .anyMatch(l -> l.msg.equals("onEventPurchase gem 钻石 g60 1 " + type + " ¥ true 30"));
    }

    @Test
    public void pickerShowsConfiguredRowsRestoredMethodBalanceAndCouponOffAlipayAndWeChatOnly() throws Exception {
        JSONObject config = testConfig();
        // A coupon with isSelect 1 is applied without the user picking it.
        config.put("coupons", JSON.parseArray("[{\"cdkey\":\"C5\",\"reduce\":\"5\",\"isSelect\":1}]"));
        login(config, false, 50);
        Constants.PAY_TYPE_LIST = Collections.singletonList("PAY_ALIPAY");
        PayConfig.IS_DEV_ENV = true;
        // A method saved from an earlier payment is restored as the ticked one.
        PayDialog.payType = "PAY_ALIPAY";
        Dialog d = picker();
        // The coupon comes from its own request after the picker opens, so the label is waited
        // for.
        waitFor("coupon", () -> text(d, "cash_coupon_num").equals("-￥5 >"));
        assertEquals(View.VISIBLE, view(d, "rl_alipay").getVisibility());
        assertEquals(View.GONE, view(d, "rl_wx").getVisibility());
        assertEquals(View.VISIBLE, view(d, "rl_awcoin").getVisibility());
        assertTrue(((CheckBox) view(d, "rb_alipay")).isChecked());
        // The balance is the 50 coins that login set on the server.
        assertEquals("（余额50）", text(d, "aw_coin_balance"));
        RelativeLayout.LayoutParams balance = (RelativeLayout.LayoutParams) view(d, "aw_coin_balance").getLayoutParams();
        // The balance label is laid out to the left of the coin checkbox.
        assertEquals(ResourceUtil.getId(activity, "rb_awcoin"), balance.getRules()[RelativeLayout.LEFT_OF]);
        // The coupon applies to cash methods only: 30 − 5 = 25 for Alipay, the full 30 for coins,
        // and 25 again for WeChat.
        assertEquals("立即支付￥25.0", text(d, "bt_gopay"));
        click(d, "rl_awcoin");
        assertEquals("立即支付￥30.0", text(d, "bt_gopay"));
        click(d, "rl_wx");
        assertEquals("立即支付￥25.0", text(d, "bt_gopay"));
        // Selection is exclusive, so exactly one box shows its tick.
        assertTrue(ticked(view(d, "rb_wx")));
        assertFalse(ticked(view(d, "rb_alipay")) || ticked(view(d, "rb_awcoin")));
    }

    @Test
    public void closingThePickerTellsTheGameOfTheCancel() throws Exception {
        login(testConfig(), false, 0);
        Dialog d = picker();
        // Closing reports a single cancel carrying the game's order number.
        click(d, "iv_close");
        assertFalse(d.isShowing());
        assertEquals(Collections.singletonList("cancel GAME1"), heard);
    }

    @Test
    public void weChatPaySendsTheOrderAndOpensTheServersPayPageWhenWeChatIsInstalled() throws Exception {
        login(testConfig(), true, 0);
        Dialog d = picker();
        // The user is verified, but without WeChat installed the first click leaves the picker
        // open.
        click(d, "bt_gopay");
        assertTrue(d.isShowing());
        installWeChat();
        // Once WeChat is installed, the click places the order, closes the picker and loads h5pay
        // for the SDK order number now held in the indent.
        click(d, "bt_gopay");
        WebView web = view(openedPage(), "webView");
        assertFalse(d.isShowing());
        assertEquals(server.baseUrl() + "h5pay?order=" + MMKVUtils.getPayIndent().sdkOrderNum,
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void coinsWithEnoughBalanceOpenTheConfirmationWhosePaymentClosesThePicker() throws Exception {
        JSONObject config = testConfig();
        config.put("coupons", JSON.parseArray("[{\"cdkey\":\"C5\",\"reduce\":\"5\",\"isSelect\":1}]"));
        // 100 coins cover the 30-yuan order, so the coin path leads to the confirmation rather
        // than the recharge page.
        login(config, true, 100);
        PayConfig.IS_DEV_ENV = true;
        PayDialog.payType = "PAY_PC";
        Dialog d = picker();
        // A flagged coupon leaves the coin price whole.
        waitFor("coupon", () -> text(d, "cash_coupon_num").equals("-￥5 >"));
        assertEquals("立即支付￥30.0", text(d, "bt_gopay"));
        // The game opens the picker for its next order when told of this one.
        afterSuccess = () -> new PayDialog().showPayDialog(order("GAME2"));
        click(d, "bt_gopay");
        Dialog confirm = shown(PayConfirmDialog.class);
        assertEquals("￥30", text(confirm, "tv_cash_num"));
        // Paying from the confirmation reports success once and closes the first picker. The
        // picker opened inside the success callback is the one left showing.
        click(confirm, "bt_gopay");
        waitFor("paid", () -> heard.contains("success GAME1"));
        assertFalse(d.isShowing());
        assertNotNull(shown(PayDialog.class));
        assertEquals(Collections.singletonList("success GAME1"), heard);
    }

    @Test
    public void shortCoinsOpenTheRechargePageWhoseResultTheOpenPickerShows() throws Exception {
        login(testConfig(), true, 0);
        PayDialog.payType = "PAY_PC";
        Dialog d = picker();
        // With no coins, the click shows a toast and opens the recharge URL in a web page.
        click(d, "bt_gopay");
        assertEquals("平台币余额不足，请先充值", lastToast());
        Dialog page = latestDialog();
        assertEquals(Constants.PC_CHARGE_MENU, shadowOf((WebView) view(page, "webView")).getLastLoadedUrl());
        server.setBalance(MMKVUtils.getUserInfo().account, 30);
        // Once the server balance is 30 and the page reports the recharge, the picker that is
        // still open refetches and shows 30, and its next click reaches the confirmation.
        bridge(page).rechargeResult("30");
        idle();
        assertEquals("（余额30）", text(d, "aw_coin_balance"));
        click(d, "bt_gopay");
        assertEquals("￥30", text(latestDialog(), "tv_cash_num"));
    }

    @Test
    public void coinConfirmationShowsTheCoinsAndPaysFromTheBalance() throws Exception {
        login(testConfig(), true, 30);
        order.amount = "1.12";
        new PayConfirmDialog().showPayConfirm(order);
        // Coins are shown at ten to the yuan: 1.12 gives 11.2 and 30 gives 300.
        assertEquals("确认支付（11.2i币）", text(latestDialog(), "bt_gopay"));
        order.amount = "30";
        new PayConfirmDialog().showPayConfirm(order);
        Dialog d = latestDialog();
        assertEquals("￥30", text(d, "tv_cash_num"));
        assertEquals("确认支付（300i币）", text(d, "bt_gopay"));
        click(d, "bt_gopay");
        waitFor("paid", () -> heard.contains("success GAME1"));
        // The payment is reported to the channel with PAY_PC as its method.
        assertTrue(purchaseReported("PAY_PC"));
    }

    @Test
    public void paymentWaitingForVerificationIsSentOnceVerified() throws Exception {
        login(testConfig(), false, 30);
        // The user is unverified, so paying opens the verification form instead. splashDone lets
        // the form show now rather than after the splash.
        SplashAdDialog.splashDone = true;
        new PayConfirmDialog().showPayConfirm(order);
        click(latestDialog(), "bt_gopay");
        waitFor("verification", () -> view(latestDialog(), "et_idcard") != null);
        Dialog auth = latestDialog();
        ((EditText) view(auth, "et_name")).setText("张三");
        ((EditText) view(auth, "et_idcard")).setText(idCard());
        // The earlier pay click armed the one-second click guard, which would otherwise swallow
        // the submit.
        allowClick();
        click(auth, "tv_certification");
        // Submitting a valid name and ID sends the held payment, which then succeeds.
        waitFor("paid", () -> heard.contains("success GAME1"));
    }

    @Test
    public void payPageResultClosesItAndIsCheckedWithTheServer() throws Exception {
        login(testConfig(), true, 0);
        Dialog page = payPage("PAY_WEIXIN");
        // The server is told the order is paid before the page reports, so the follow-up check
        // finds it paid.
        server.markPaid(MMKVUtils.getPayIndent().sdkOrderNum);
        pageResult(page);
        waitFor("success", () -> heard.contains("success GAME1"));
        // Success closes the page and logs the purchase as a WeChat payment.
        assertFalse(page.isShowing());
        assertTrue(purchaseReported("PAY_WEIXIN"));
        order = order("GAME2");
        // The second order is not marked paid, so the same page result ends in fail and the
        // pay-failure toast: the page's word alone does not decide the outcome.
        pageResult(payPage("PAY_ALIPAY"));
        waitFor("failure", () -> heard.contains("fail GAME2"));
        assertEquals(Arrays.asList("success GAME1", "fail GAME2"), heard);
        assertEquals(ResourceUtil.getString("aw_pay_fail"), lastToast());
    }

    @Test
    public void payPageTitleRefreshAndBackThenClosingWithoutResultCancels() throws Exception {
        login(testConfig(), true, 0);
        Dialog page = payPage("PAY_ALIPAY");
        WebView web = view(page, "webView");
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "收银台");
        // An empty title leaves the last non-empty one on the bar.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "");
        assertEquals("收银台", text(page, "title_text"));
        click(page, "refresh_view");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(web).setCanGoBack(true);
        // Back navigates within the page while it has history. With none, back closes the page and
        // cancels.
        click(page, "return_view");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(page.isShowing());
        shadowOf(web).setCanGoBack(false);
        click(page, "return_view");
        assertFalse(page.isShowing());
        assertEquals(Collections.singletonList("cancel GAME1"), heard);
        // The close icon tells the game once too: the cancel, or the result that the page gave.
        order = order("GAME2");
        // Closing straight away cancels GAME2.
        click(payPage("PAY_ALIPAY"), "iv_close");
        order = order("GAME3");
        page = payPage("PAY_ALIPAY");
        server.markPaid(MMKVUtils.getPayIndent().sdkOrderNum);
        // With the order paid and its result saved as the H5 result, the close icon reports
        // success instead of cancel.
        MMKVUtils.saveH5PayResult(MMKVUtils.getPayIndent());
        click(page, "iv_close");
        waitFor("success", () -> heard.contains("success GAME3"));
        assertEquals(Arrays.asList("cancel GAME1", "cancel GAME2", "success GAME3"), heard);
    }

    @Test
    public void couponPickerOpensOnceCouponsCameAndTheChoiceSetsThePrice() throws Exception {
        JSONObject config = testConfig();
        // Neither coupon is flagged, so the row shows a count of two until one is chosen.
        config.put("coupons", JSON.parseArray("[{\"cdkey\":\"C5\",\"reduce\":\"5.01\"},{\"cdkey\":\"C10\",\"reduce\":\"10\"}]"));
        login(config, true, 0);
        PayConfig.IS_DEV_ENV = true;
        Dialog d = picker();
        waitFor("coupons", () -> text(d, "cash_coupon_num").equals("2张可用 >"));
        click(d, "rl_cash_coupon");
        RecyclerView list = view(latestDialog(), "recyclerView");
        // Choosing the second coupon, C10, makes the price 30 − 10 = 20.
        list.getChildAt(1).performClick();
        idle();
        assertEquals("-￥10 >", text(d, "cash_coupon_num"));
        assertEquals("立即支付￥20.0", text(d, "bt_gopay"));
        click(d, "rl_cash_coupon");
        Dialog again = shown(CouponDialog.class);
        list = view(again, "recyclerView");
        assertTrue(ticked(list.getChildAt(1).findViewById(ResourceUtil.getId(activity, "cb_select"))));
        // The no-coupon option stays unticked while a coupon is chosen.
        assertFalse(ticked(view(again, "no_use_crash")));
        list.getChildAt(0).performClick();
        idle();
        // The second choice clears the first: only C5 stays ticked, and closing keeps it.
        click(d, "rl_cash_coupon");
        again = shown(CouponDialog.class);
        list = view(again, "recyclerView");
        assertTrue(ticked(list.getChildAt(0).findViewById(ResourceUtil.getId(activity, "cb_select"))));
        assertFalse(ticked(list.getChildAt(1).findViewById(ResourceUtil.getId(activity, "cb_select"))));
        click(again, "iv_close");
        assertEquals("-￥5.01 >", text(d, "cash_coupon_num"));
        // C5's 5.01 gives 30 − 5.01 = 24.99, and the order sent keeps 24.99 as amount, 30 as
        // original_amount and C5 as its coupon.
        assertEquals("立即支付￥24.99", text(d, "bt_gopay"));
        installWeChat();
        click(d, "bt_gopay");
        openedPage();
        PayData sent = MMKVUtils.getPayIndent();
        assertEquals("24.99 30 C5", sent.amount + " " + sent.original_amount + " " + sent.coupon.cdkey);
    }

    @Test
    public void couponsAreNotFetchedOutsideTheDevEnvironmentSoTheRowOnlyHints() throws Exception {
        JSONObject config = testConfig();
        config.put("coupons", JSON.parseArray("[{\"cdkey\":\"C5\",\"reduce\":\"5\",\"isSelect\":1}]"));
        // Dev environment off, so even a flagged coupon never reaches the picker.
        login(config, false, 0);
        Dialog d = picker();
        click(d, "rl_cash_coupon");
        // The row only shows a toast and opens nothing, the price stays 30, and the pay tip stays
        // hidden.
        assertEquals("您当前没有可用代金劵哦", lastToast());
        assertSame(d, latestDialog());
        assertEquals("立即支付￥30.0", text(d, "bt_gopay"));
        assertEquals(View.GONE, view(d, "pay_tip").getVisibility());
    }
}
