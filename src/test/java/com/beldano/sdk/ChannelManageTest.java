/*
 * Tests ChannelManage's channel start and its login, register and pay reports. Each test sets the
 * host's meta-data, runs the init steps, and then reads back two things: the lines logged under
 * each channel's tag through ShadowLog, and the event queue that MMKVUtils keeps. The start helper
 * clears the logs and the isInit flag, so a single test can start several channels in turn. The
 * login helper saves a user and runs the login report, which sets the IS_REPORT_REG and
 * IS_REPORT_PAY gates that the later register and pay reports read. The proportions in Constants
 * are set inside each test, and SdkTestCase resets them before the next one.
 */
package com.beldano.sdk;

import com.beldano.sdk.bean.*;
import com.beldano.sdk.util.MMKVUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.*;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

public class ChannelManageTest extends SdkTestCase {

    /** A channel's meta-data, then the channel start as NorviTor.init runs it. */
    private void start(String type, String appId, String key) {
        // Clearing the logs first means logs() sees only this start, and clearing isInit means its
        // value afterwards reflects only this start, as the baidu cases assert.
        ShadowLog.reset();
        ChannelManage.isInit = false;
        metaData.putString("AW_CHANNEL_ID", "ch9");
        metaData.putString("AW_SDK_CHANNEL_TYPE", type);
        metaData.putString("AW_CHANNEL_APP_ID", appId);
        // The key argument goes here, and the assertions show it logged as the tencent set id and
        // required by the baidu init.
        metaData.putString("AW_USER_ACTION_SET_ID", key);
        // init reads the meta-data, then the three channel inits run in this order, and each of
        // them is expected to act only when channelType names its own channel.
        ChannelManage.init();
        ChannelManage.initBaidu();
        ChannelManage.initTencent();
        ChannelManage.initTouTiao();
    }

    private static String logs(String tag) {
        // Joins every message logged under the tag with newlines, giving an empty string when
        // nothing was logged, which the assertEquals("", ...) checks rely on.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    private static void login(String account, int daysAgo) {
        LoginResultBean.DataBean user = new LoginResultBean.DataBean();
        user.account = account;
        // The registration time is in seconds, daysAgo whole days before now: daysAgo 8 gives now
        // minus 691200. The 86400L keeps the product in long arithmetic.
        user.new_game_user_regtime = System.currentTimeMillis() / 1000 - daysAgo * 86400L;
        MMKVUtils.saveUserInfo(user);
        // The login report reads back the user just saved, so the save has to come first.
        ChannelManage.loginChannelReport("LOGIN_USER");
    }

    private static PayData pay(String amount) {
        PayData pay = new PayData();
        pay.goodsName = "gem";
        pay.amount = amount;
        pay.amount_unit = "CNY";
        pay.sdkOrderNum = "S1";
        pay.payType = "PAY_ALI";
        // Saved as the pending pay indent, which a pay report that goes through clears, as the
        // tencent pay test checks.
        MMKVUtils.savePayIndent(pay);
        return pay;
    }

    private static List<EventData.EventsBean> events() {
        return MMKVUtils.getEventData().events;
    }

    @Test
    public void initReadsTheMetaDataAndZeroMeansNone() {
        metaData.putString("AW_CHANNEL_ID", "ch9");
        // Type and app id are put as ints here, and init is expected to turn 0 into an empty
        // string, while AW_USER_ACTION_SET_ID lands in appName.
        metaData.putInt("AW_SDK_CHANNEL_TYPE", 0);
        metaData.putInt("AW_CHANNEL_APP_ID", 0);
        metaData.putString("AW_USER_ACTION_SET_ID", "set1");
        ChannelManage.init();
        assertEquals(Arrays.asList("ch9", "", "", "set1"), Arrays.asList(ChannelManage.channelId,
                ChannelManage.channelType, ChannelManage.appId, ChannelManage.appName));
        metaData.putString("AW_SDK_CHANNEL_TYPE", "tencent");
        // A non-zero int app id comes back as its decimal text, 1107.
        metaData.putInt("AW_CHANNEL_APP_ID", 1107);
        ChannelManage.init();
        assertEquals("tencent 1107", ChannelManage.channelType + " " + ChannelManage.appId);
    }

    @Test
    public void eachChannelTypeInitialisesOnlyItsOwnSdk() {
        // Each start logs only under its own channel's tag: toutiao logs app id and channel, and
        // tencent logs set id, app id and channel.
        start("toutiao", "777", "");
        assertEquals("init 777 ch9", logs("AppLog"));
        assertEquals("", logs("GDTAction") + logs("BaiduAction"));
        start("tencent", "777", "set1");
        assertEquals("init set1 777 ch9", logs("GDTAction"));
        assertEquals("", logs("AppLog") + logs("BaiduAction"));
        // Baidu needs a non-empty key: with "" isInit stays false. A non-numeric app id makes the
        // start throw NumberFormatException before isInit is set.
        start("baidu", "777", "");
        assertFalse(ChannelManage.isInit);
        assertThrows(NumberFormatException.class, () -> start("baidu", "abc", "key"));
        assertFalse(ChannelManage.isInit);
        start("baidu", "777", "key");
        assertTrue(ChannelManage.isInit);
        // The baidu init logs the key masked, so only the prefix is matched.
        assertTrue(logs("BaiduAction").contains("init 777 ***"));
        assertEquals("", logs("GDTAction") + logs("AppLog"));
    }

    @Test
    public void tencentStartAppAtStartAndResumeWhenActivationIsOn() throws Exception {
        // Runs the full NorviTor.init against a server whose config turns tencent_is_activate on.
        // Activation arrives asynchronously, hence waitFor.
        com.alibaba.fastjson.JSONObject config = testConfig();
        config.getJSONObject("config").put("tencent_is_activate", true);
        startServer(config);
        metaData.putString("AW_SDK_CHANNEL_TYPE", "tencent");
        NorviTor.init(activity);
        waitFor("activation", () -> logs("GDTAction").contains("START_APP"));
        // Only the channel type is in the meta-data here, so the set id, app id and channel id in
        // the init line are all empty. Each onResume logs START_APP once more.
        assertEquals("init   \nlogAction START_APP", logs("GDTAction"));
        ChannelManage.onResume(activity);
        assertTrue(logs("GDTAction").endsWith("START_APP\nlogAction START_APP"));
    }

    @Test
    public void registerOnlyAfterLoginAllowedIt() {
        start("tencent", "777", "set1");
        Constants.REG_REPORT_PROPORTION = 30;
        // With no user saved yet, nothing is reported under ActionUtils.
        ChannelManage.registerChannelReport("LOGIN_USER");
        assertEquals("", logs("ActionUtils"));
        login("10000037", 0);
        ChannelManage.registerChannelReport("LOGIN_USER");
        // After login the tencent path reports onLogin and then onRegister, sets the account as
        // the unique user id, and queues the register event second.
        assertEquals("onLogin LOGIN_USER true\nonRegister LOGIN_USER true", logs("ActionUtils"));
        assertTrue(logs("GDTAction").endsWith("setUserUniqueId 10000037"));
        assertEquals("register", events().get(1).properties.get("report_type"));
    }

    @Test
    public void loginReportSetsTheAccountBucketGates() {
        start("toutiao", "777", "");
        Constants.REG_REPORT_PROPORTION = 30;
        Constants.PAY_REPORT_PROPORTION = 50;
        Constants.SINCE_RETURN_PERIOD = 7;
        // Proportions of 30 and 50 with a 7-day return period: account 10000012, registered 8 days
        // ago, opens neither gate.
        login("10000012", 8);
        assertFalse(ChannelManage.IS_REPORT_REG);
        assertFalse(ChannelManage.IS_REPORT_PAY);
        login("player", 8);    // no final digits: the last bucket
        assertTrue(ChannelManage.IS_REPORT_REG && ChannelManage.IS_REPORT_PAY);
        // Account 7 at 8 days opens no pay gate, while 10000037 at exactly 7 days opens both
        // gates, and 10000050 at 30 days opens pay.
        login("7", 8);
        assertFalse(ChannelManage.IS_REPORT_PAY);
        login("10000037", 7);
        assertTrue(ChannelManage.IS_REPORT_REG);
        assertTrue(ChannelManage.IS_REPORT_PAY);
        login("10000050", 30);
        assertTrue(ChannelManage.IS_REPORT_PAY);
        // With a register proportion of 0, even account 10000001 opens the register gate.
        Constants.REG_REPORT_PROPORTION = 0;
        login("10000001", 0);
        assertTrue(ChannelManage.IS_REPORT_REG);
        assertTrue(logs("GameReportHelper").startsWith("onEventLogin LOGIN_USER true"));
        assertEquals("login", events().get(3).properties.get("report_type"));
    }

    @Test
    public void tencentPayInCentsRescaledUnderOneYuan() {
        start("tencent", "777", "set1");
        // The tencent report sends 0.50 as 5000. It first queues a failure event carrying the raw
        // 0.50, then the ad_report, and it clears the indent.
        PayData pay = pay("0.50");
        ChannelManage.payChannelReport(pay);
        assertNull(MMKVUtils.getPayIndent());
        assertEquals("onPurchase null gem null 0 PAY_ALI CNY 5000 true", logs("ActionUtils"));
        assertEquals("app_channel_amount_report_failed", events().get(0).event);
        assertTrue(events().get(0).properties.get("data").toString().contains("\"amount\":\"0.50\""));
        EventData.EventsBean report = events().get(1);
        assertEquals(Arrays.asList("ad_report", "pay", 5000, "S1"), Arrays.asList(report.event,
                report.properties.get("report_type"), report.properties.get("amount"), report.properties.get("order_id")));
        // The indent is already cleared, so reporting the same order again queues nothing.
        ChannelManage.payChannelReport(pay);
        assertEquals(2, events().size());
        // With the pay gate closed, the new indent stays saved and no event is queued.
        ChannelManage.IS_REPORT_PAY = false;
        ChannelManage.payChannelReport(pay("6.00"));
        assertNotNull(MMKVUtils.getPayIndent());
        assertEquals(2, events().size());
    }

    @Test
    public void baiduPaysInCentsAndToutiaoInYuan() {
        start("baidu", "777", "key");
        ChannelManage.payChannelReport(pay("6.00"));
        // Baidu logs 6.00 as purchase_money 600 and queues no event. Toutiao reports and queues
        // the whole yuan, 6.
        assertTrue(logs("BaiduAction").endsWith("logAction PURCHASE {\"purchase_money\":600}"));
        assertTrue(events().isEmpty());
        start("toutiao", "777", "");
        ChannelManage.payChannelReport(pay("6.00"));
        assertEquals("onEventPurchase null gem null 0 PAY_ALI ¥ true 6", logs("GameReportHelper"));
        assertEquals(6, events().get(0).properties.get("amount"));
    }

    @Test
    public void toutiaoResumeAndPause() {
        start("toutiao", "777", "");
        // The toutiao SDK receives both lifecycle calls in order, each with the activity's class
        // name.
        ChannelManage.onResume(activity);
        ChannelManage.onPause(activity);
        assertEquals("init 777 ch9\nonResume android.app.Activity\nonPause android.app.Activity", logs("AppLog"));
    }

    @Test
    public void reportAmountKeepsTheWholePart() {
        // Keeps only the integer part: 648.00 gives 648 and 12.9 gives 12, truncated rather than
        // rounded. Empty and negative input both give 0.
        assertEquals(648, ChannelManage.getReportAmount("648.00"));
        assertEquals(12, ChannelManage.getReportAmount("12.9"));
        assertEquals(0, ChannelManage.getReportAmount(""));
        assertEquals(0, ChannelManage.getReportAmount("-5"));
    }
}
