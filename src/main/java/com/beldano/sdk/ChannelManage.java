/*
 * Sends install, register, login and purchase conversions to the one ad-attribution SDK that the
 * manifest's channel type names (Tencent GDT, ByteDance AppLog or Baidu), and for most of these
 * also queues an internal AD_REPORT event through MMKVUtils. init() must run first to load
 * channelType, appId, channelId and appName from meta-data. The matching initTencent, initTouTiao
 * or initBaidu then starts that SDK and sets isInit. The report and lifecycle methods return early
 * unless IS_SDK_REPORT, isInit and a non-empty channelType all hold. loginChannelReport derives
 * IS_REPORT_REG and IS_REPORT_PAY from the stored account, and those flags then gate
 * registerChannelReport and payChannelReport.
 */
package com.beldano.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.baidu.mobads.action.BaiduAction;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;
import com.beldano.sdk.bean.EventData;
import com.beldano.sdk.bean.LoginResultBean;
import com.beldano.sdk.bean.PayData;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.LogTool;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.fastjson.FastJsonUtils;
import com.beldano.sdk.util.permissions.XXPermissionUtils;
import com.qq.gdt.action.ActionUtils;
import com.qq.gdt.action.GDTAction;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pay.DialogStack;

public class ChannelManage {

    /**
     * Filled by init(). appName carries the AW_USER_ACTION_SET_ID value, which Baidu takes as its
     * secret key and Tencent as its action set id. An empty channelType makes each initX and
     * report method return without doing anything.
     */
    public static String channelId, channelType,appId,appName;
    /**
     * Set true only after one of initBaidu, initTencent or initTouTiao has called its SDK's init;
     * until then the report and lifecycle methods skip all work.
     */
    public static volatile boolean isInit;
    /**
     * Starts false and is only assigned in loginChannelReport, so a register report sent before
     * any login report with a non-empty account is dropped.
     */
    public static volatile boolean IS_REPORT_REG;
    /**
     * Each login report sets this true before its gate, which may turn it off for that account.
     */
    public static volatile boolean IS_REPORT_PAY = true;
    /**
     * Starts false; tencentReportStart logs START_APP only while it is true.
     */
    public static volatile boolean TENCENT_IS_ACTIVATE;
    /**
     * Master switch: when false, every public method here except init and getReportAmount returns
     * before touching any SDK, though payChannelReport still updates DialogStack first.
     */
    public static volatile boolean IS_SDK_REPORT = true;


    /*
     * 上报中心
     */
    private static void centerReport(PayData payData, String payType, int amount, String platform, String reportType) {
        LogTool.d("platform-" + platform + " --- report_type-" + reportType);
        // Register and login pass a null payData, so their events carry only platform and
        // report_type. Pay events add goods, order, pay type, a fixed ¥ currency and the amount
        // already converted by payChannelReport.
        EventData.EventsBean eventsBean = new EventData.EventsBean();
        eventsBean.event = Constants.EventKey.AD_REPORT;
        Map<String, Object> properties = eventsBean.properties;
        properties.put("platform", platform);
        properties.put("report_type", reportType);
        if (payData != null) {
            properties.put("goods_type", payData.goodsType);
            properties.put("goods_name", payData.goodsName);
            properties.put("goods_id", payData.goodsId);
            properties.put("goods_num", payData.goodsNum);
            properties.put("order_id", payData.getSdkOrderNum());
            properties.put("pay_type", payType);
            properties.put("currency_type", "¥");
            properties.put("amount", amount);
        }
        MMKVUtils.saveEventData(eventsBean);
    }

    /**
     * Keeps only the text before the first dot and parses it, e.g. "600.00" gives 600 and "12.99"
     * gives 12, truncated rather than rounded. An empty string, or an integer part that
     * Kits.Empty.isDigitsOnly rejects, gives 0.
     */
    public static int getReportAmount(String amount) {
        int report_amount = 0;
        if (!Kits.Empty.check(amount)) {
            String[] arr = amount.split("\\.");
            String integerPart = arr[0];
            if (Kits.Empty.isDigitsOnly(integerPart)) {
                report_amount = Integer.parseInt(integerPart);
            }
        }
        return report_amount;
    }


    /**
     * Must run before the initX methods, which read these fields. A meta-data value of "0" for
     * channel type or app id is stored as "", so a channel type of "0" turns all channel reporting
     * off.
     */
    public static void init() {
        LogTool.e("");
        channelId = Kits.Package.getAppMetaData("AW_CHANNEL_ID");//渠道标识id
        channelType = Kits.Package.getAppMetaData("AW_SDK_CHANNEL_TYPE");//渠道类型
        if(channelType.equals("0")){
            channelType = "";
        }
        appId = Kits.Package.getAppMetaData("AW_CHANNEL_APP_ID");//渠道appId
        if(appId.equals("0")){
            appId = "";
        }
        appName = Kits.Package.getAppMetaData("AW_USER_ACTION_SET_ID");//密钥
    }


    /*
     * 活动激活上报
     */
    public static void activateReport() {
        if(!IS_SDK_REPORT){
            return;
        }
        //第三方未初始化成功则不上报
        if (!isInit) {
            return;
        }
        //渠道类型不存在则不上报
        if (Kits.Empty.check(channelType)) {
            return;
        }
        Log.d(LogTool.TAG_PUBLIC, "启动激活渠道类型：" + channelType + "，渠道appId:" + appId + "，渠道标识id:" + channelId);
        // Only Tencent has an activation action here; for Toutiao and Baidu this method just logs.
        if("tencent".equals(channelType)){
            tencentReportStart();
        }
    }


    /*
     * 初始化百度营销
     */
    public static void initBaidu() {
        if(!IS_SDK_REPORT){
            return;
        }
        //渠道类型不存在则不初始化
        if (Kits.Empty.check(channelType)) {
            return;
        }
        //渠道类型不匹配则不初始化
        if (!channelType.equals("baidu")) {
            return;
        }
        // Both values are required by BaiduAction.init, and appId must parse as a long because of
        // Long.parseLong below.
        if (Kits.Empty.check(appId) || Kits.Empty.check(appName)) {
            return;
        }
        Log.d(LogTool.TAG_PUBLIC, "百度营销 --> 渠道appId:" + appId + "，渠道标识id:" + channelId + "，密钥:***");
        BaiduAction.setPrintLog(true);//调试模式
        BaiduAction.init(NorviTor.mApplication, Long.parseLong(appId), appName);//两个参数都不能为空
        BaiduAction.setActivateInterval(NorviTor.mApplication, 7);//设置激活间隔
        BaiduAction.setPrivacyStatus(1); // 1：允许； 0：禁止
        // Set only after the Baidu calls above return, so an exception from them leaves reporting
        // off.
        isInit = true;
    }

    /**
     * 初始化百度营销权限
     */
    public static void handleBaiduPermission() {
        // Hands the current READ_PHONE_STATE grant state to BaiduAction in the shape of a
        // permission-request result. Unlike the report methods it does not check isInit, so it can
        // run before or after initBaidu.
        if(!IS_SDK_REPORT){
            return;
        }
        if (Kits.Empty.check(channelType)) {
            return;
        }
        if (!channelType.equals("baidu")) {
            return;
        }
        // 获取权限的授权结果，0：授权 -1：未授权
        int grantResult_read_phone_state = XXPermissionUtils.isPermissionGranted(NorviTor.mApplication, Manifest.permission.READ_PHONE_STATE) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;

        // 百度SDK调用SDK动态申请权限的回调
        BaiduAction.onRequestPermissionsResult(1024,
                new String[]{  // 和申请权限时的权限组保持一致
                        Manifest.permission.READ_PHONE_STATE
                },
                new int[]{  // 获取权限的授权结果
                        grantResult_read_phone_state
                });
    }

    /*
     * 渠道注册上报
     */
    public static void registerChannelReport(String registerType) {
        if(!IS_SDK_REPORT){
            return;
        }
        //第三方未初始化成功则不上报
        if (!isInit) {
            return;
        }
        //渠道类型不存在则不上报
        if (Kits.Empty.check(channelType)) {
            return;
        }
        //不符合条件则不上报注册
        if(!IS_REPORT_REG){
            return;
        }
        Log.d(LogTool.TAG_PUBLIC, "注册成功上报渠道 norviTorChannelType:" + channelType + "，registerType：" + registerType);
        // A channel type other than these three passes every gate above but matches no case, so
        // nothing is reported or queued. For Tencent the stored account is set as the GDT user id
        // before onRegister, so the register is tied to that account.
        switch (channelType) {
            case "tencent":
                centerReport(null, "", 0, "tencent", "register");
                LoginResultBean.DataBean user = MMKVUtils.getUserInfo();
                if (user != null) {
                    if (!Kits.Empty.check(user.account)) {
                        GDTAction.setUserUniqueId(user.account);
                    }
                }
                ActionUtils.onRegister(registerType, true);
                break;
            case "toutiao":
                centerReport(null, "", 0, "toutiao", "register");
                GameReportHelper.onEventRegister(registerType, true);
                break;
            case "baidu":
                centerReport(null, "", 0, "baidu", "register");
                BaiduAction.logAction("REGISTER");//格式为："REGISTER"
                break;
        }
    }


    /*
     * 渠道登录上报
     */
    public static void loginChannelReport(String loginType) {
        if(!IS_SDK_REPORT){
            return;
        }
        //第三方未初始化成功则不上报
        if (!isInit) {
            return;
        }
        //渠道类型不存在则不上报
        if (Kits.Empty.check(channelType)) {
            return;
        }
        // With no stored user or an empty account, IS_REPORT_REG and IS_REPORT_PAY keep whatever
        // values an earlier call left.
        LoginResultBean.DataBean user = MMKVUtils.getUserInfo();
        if (user != null) {
            if (!Kits.Empty.check(user.account)) {
                // The last two characters of the account are read as a bucket from 00 to 99, e.g.
                // account "abc37" gives 37 and "7" gives 7. An account that does not end in digits
                // falls in the last bucket, 99.
                String lastTwoDigits = user.account.substring(Math.max(0, user.account.length() - 2));
                int num = Kits.Empty.isDigitsOnly(lastTwoDigits) ? Integer.parseInt(lastTwoDigits) : 99;
                // With REG_REPORT_PROPORTION 30, bucket 37 reports registers and bucket 12 does
                // not; a proportion of 0 reports every bucket.
                if (Constants.REG_REPORT_PROPORTION == 0 || num >= Constants.REG_REPORT_PROPORTION) {
                    IS_REPORT_REG = true;
                } else {
                    IS_REPORT_REG = false;
                }
                // Buckets below PAY_REPORT_PROPORTION stop pay reports once more than
                // SINCE_RETURN_PERIOD whole days have passed since registration. Each account
                // starts from true, so an earlier account's gate does not carry over.
                IS_REPORT_PAY = true;
                if (Constants.PAY_REPORT_PROPORTION != 0 && num < Constants.PAY_REPORT_PROPORTION) {
                    long now_timestamp = System.currentTimeMillis() / 1000;
                    long new_game_user_regtime = user.new_game_user_regtime;
                    long difference = now_timestamp - new_game_user_regtime;
                    // Both times are in seconds and the division floors. So with
                    // SINCE_RETURN_PERIOD 3, an account 3 days 23 hours old still reports pay and
                    // one 4 days old does not. A new_game_user_regtime of 0 gives a very large day
                    // count.
                    long days = difference / (24 * 60 * 60);
                    if (days > Constants.SINCE_RETURN_PERIOD) {
                        IS_REPORT_PAY = false;
                    }
                }
            }
        }
        Log.d(LogTool.TAG_PUBLIC, "登录成功上报渠道 norviTorChannelType:" + channelType + "，loginType：" + loginType);
        // Baidu logins are not sent to any SDK or queued here.
        switch (channelType) {
            case "tencent":
                centerReport(null, "", 0, "tencent", "login");
                if (user != null) {
                    if (!Kits.Empty.check(user.account)) {
                        GDTAction.setUserUniqueId(user.account);
                    }
                }
                ActionUtils.onLogin(loginType, true);
                break;
            case "toutiao":
                centerReport(null, "", 0, "toutiao", "login");
                GameReportHelper.onEventLogin(loginType, true);
                break;
        }
    }

    /*
     * 渠道支付上报
     */
    public static void payChannelReport(PayData payData) {
        // Runs before every gate, so the coin flag is updated even when no report is sent.
        DialogStack.setCoinPay(payData.isCoin());
        if(!IS_SDK_REPORT){
            return;
        }
        //第三方未初始化成功则不上报
        if (!isInit) {
            return;
        }
        //渠道类型不存在则不上报
        if (Kits.Empty.check(channelType)) {
            return;
        }
        if (MMKVUtils.getPayIndent() == null) {
            return;
        }
        if(!IS_REPORT_PAY){return;}
        String payType = payData.getPayType();
        Log.d(LogTool.TAG_PUBLIC, "支付成功上报渠道 norviTorChannelType:" + channelType + "，payType：" + payType);
        // The saved pay indent is cleared before reporting. A repeated call therefore returns at
        // the indent check until a new indent is saved, so one saved indent leads to at most one
        // report.
        MMKVUtils.savePayIndent(null);
        String amount = payData.amount;
        if (channelType.equals("tencent") || channelType.equals("baidu")) {
            // Tencent and Baidu receive cents: "6.00" becomes 600.0 and then 600, while Toutiao
            // keeps yuan and gets 6 from the same input. Double.parseDouble throws on an amount
            // that is not a number.
            amount = BigDecimal.valueOf(Double.parseDouble(amount)).multiply(new BigDecimal(100)).toString();
        }
        int reportAmount = getReportAmount(amount);
        if (channelType.equals("tencent") || channelType.equals("baidu")) {
            // A cent value under 100 is scaled by 100 again, e.g. "0.50" gives 50 and then 5000.
            // The raw payData is queued under Constants.EventKey.APP_CHANNEL_AMOUNT_REPORT_FAILED.
            if (reportAmount < 100) {
                reportAmount = reportAmount * 100;
                EventData.EventsBean eventsBean = new EventData.EventsBean();
                eventsBean.event = Constants.EventKey.APP_CHANNEL_AMOUNT_REPORT_FAILED;
                eventsBean.properties.put("data",FastJsonUtils.toJson(payData));
                MMKVUtils.saveEventData(eventsBean);
            }
        }

        switch (channelType) {
            case "tencent":
                centerReport(payData, payType, reportAmount, "tencent", "pay");
                // Tencent gets payData.amount_unit as the currency, while Toutiao below always
                // gets "¥".
                ActionUtils.onPurchase(payData.goodsType, payData.goodsName, payData.goodsId, payData.goodsNum, payType, payData.amount_unit, reportAmount, true);
                break;
            case "toutiao":
                centerReport(payData, payType, reportAmount, "toutiao", "pay");
                GameReportHelper.onEventPurchase(payData.goodsType, payData.goodsName, payData.goodsId, payData.goodsNum, payType, "¥",true,reportAmount);
                break;
            case "baidu":
                // Baidu purchases send only the purchase_money action; no AD_REPORT event is
                // queued for them.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("purchase_money", reportAmount); // 关键数据名称必须与这里完全一致
                    BaiduAction.logAction("PURCHASE", jsonObject); // 关键行为名称必须与这里完全一致
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public static void initTencent() {
        // Needs channel type tencent and then passes appName, appId and channelId to
        // GDTAction.init, without the appId and appName checks that initBaidu makes.
        if(!IS_SDK_REPORT){
            return;
        }
        //渠道类型不存在则不初始化
        if (Kits.Empty.check(channelType)) return;
        //渠道类型不匹配则不初始化
        if (!channelType.equals("tencent")) return;
        Log.d(LogTool.TAG_PUBLIC, "腾讯广点通 --> 渠道appId:" + appId + "，渠道标识id:" + channelId + "，行为数据源id:" + appName);
        GDTAction.init(NorviTor.mApplication, appName, appId, channelId);
        isInit = true;
    }


    private static void tencentReportStart() {
	// Called from activateReport and from each onResume on a Tencent channel, so START_APP can be
	// logged on every resume while TENCENT_IS_ACTIVATE is true.
	if(!TENCENT_IS_ACTIVATE){return;}
        GDTAction.logAction("START_APP");
    }

    public static void onResume(Activity activity) {
        if(!IS_SDK_REPORT){
            return;
        }
        //第三方未初始化成功则不上报
        if (!isInit) {
            return;
        }
        //渠道类型不存在则不上报
        if (Kits.Empty.check(channelType)) {
            return;
        }
        // Toutiao gets paired AppLog.onResume and onPause calls from the host activity; other
        // channels ignore pause.
        switch (channelType) {
            case "tencent":
                tencentReportStart();
                break;
            case "toutiao":
                AppLog.onResume(activity);
                break;
            default:
                break;
        }
    }

    public static void onPause(Activity activity) {
        if(!IS_SDK_REPORT){
            return;
        }
        //第三方未初始化成功则不上报
        if (!isInit) {
            return;
        }
        //渠道类型不存在则不上报
        if (Kits.Empty.check(channelType)) {
            return;
        }
        switch (channelType) {
            case "toutiao":
                AppLog.onPause(activity);
                break;
            default:
                break;
        }
    }

    /*
     * 初始化头条渠道
     */
    public static void initTouTiao() {
        if(!IS_SDK_REPORT){
            return;
        }
        //渠道类型不存在则不初始化
        if (Kits.Empty.check(channelType)) return;
        //渠道类型不匹配则不初始化
        if (!channelType.equals("toutiao")) return;
        Log.d(LogTool.TAG_PUBLIC, "头条渠道 --> appId:" + appId + "，渠道标识id:" + channelId);
        // AppLog takes appId as its app id and channelId as its channel name.
        InitConfig config = new InitConfig(appId, channelId);
        config.setUriConfig(0);
        config.setImeiEnable(false);//不采集Imei字段
        config.setAutoTrackEnabled(true);//开启全埋点
        config.setEnablePlay(true);
        config.setAbEnable(true);//开启AB，在线ab
        config.setAutoStart(true);
        AppLog.init(NorviTor.mApplication, config);
        isInit = true;
    }

}
