/*
 * Holds SDK-wide settings as mutable static fields, most of them volatile so a value written on
 * one thread is seen by readers on others, plus groups of fixed string and int codes in nested
 * interfaces. The fields start as empty strings, empty lists, zero, false or null until assigned
 * at runtime. ChannelManage reads three of the int settings. REG_REPORT_PROPORTION and
 * PAY_REPORT_PROPORTION are compared with a 0–99 bucket taken from the account's last two digits,
 * and a value of 0 turns each gate off. SINCE_RETURN_PERIOD is a count of whole days since
 * registration after which pay reports stop for the gated buckets.
 */
package com.beldano.sdk;

import com.beldano.sdk.bean.SdkConfigBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Constants {

    /**
     * volatile covers only the list reference; adding to or reading these ArrayLists from several
     * threads gets no extra synchronization.
     */
    public static volatile List<String> LOGIN_TYPE_LIST1 = new ArrayList<>();
    public static volatile List<String> LOGIN_TYPE_LIST2 = new ArrayList<>();
    public static volatile List<String> PAY_TYPE_LIST = new ArrayList<>();
    /**
     * Starts in landscape until assigned.
     */
    public static volatile boolean IS_LANDSCAPE = true;
    public static volatile String SERVER_TYPE;
    public static volatile String IS_SWITCH_IP;
    public static volatile String APP_ID = "";
    public static volatile String APP_KEY = "";
    public static volatile String REPORT_GAME_ID = "";
    public static volatile String GAME_ALIAS = "";
    /**
     * Preset pay channel numbers; like the other fields they can be replaced at runtime.
     */
    public static volatile int WX_PAY_CHANNEL_NO = 431;
    public static volatile int ALI_PAY_CHANNEL_NO = 265;
    public static volatile int PC_PAY_CHANNEL_NO = 792;
    public static volatile String IMEI = "";
    public static volatile String IMEI2 = "";
    public static volatile String ADID = "";
    public static volatile String OAID = "";
    public static volatile String IPV4 = "";
    public static volatile String IPV6 = "";
    public static volatile boolean IS_SHOW_FIRST_START_DIALOG;//是否显示第一次本次启动弹窗
    public static volatile boolean IS_BAN_USER;//是否封禁用户
    public static volatile List<SdkConfigBean.DataBean.LinkBean> LINK_DATA_LIST = new ArrayList<>();
    public static volatile SdkConfigBean.DataBean.KefuBean KEFU_BEAN;
    public static volatile String KEFU_MENU_URL;
    public static volatile String AGREEMENT_URL = "", PRIVACY_URL = "", CHILDREN_URL = "", THREE_SHARE_URL = "";
    /**
     * A boxed Boolean starting as null, so it has three states: no answer yet, agreed, or not
     * agreed. Unboxing it while it is null throws NullPointerException.
     */
    public static volatile Boolean IS_AGREE_POLICY;
    public static volatile String PC_CHARGE_MENU = "";
    public static volatile boolean IS_SHOW_SERVICE_DIALOG;
    public static volatile boolean OAID_IS_RANDOM_CREATE;
    public static volatile boolean IS_WINDOW_FOCUS_CHANGED;
    public static volatile boolean IS_FAST_LOGIN_SUCCESS_TIME;
    public static volatile String PHONE_ONE_KEY_SECRET = "";
    public static volatile boolean IS_ENTER_GAME_MAIN;
    public static volatile String NAME_AUTH_STRATEGY = "";
    public static volatile String CHANGE_TYPE = "";
    /**
     * Unlike the fields around them, these two are not volatile.
     */
    public static String LOGO_RES;
    public static String H5_PAY_URL;
    public static volatile String GIFT_CODE = "";
    public static volatile String GIFT_IMG_URL = "";
    public static volatile boolean IS_HOLIDAY;
    public static volatile String WX_APP_ID = "";


    /*
     * 注册投放比例
     */
    public static volatile int REG_REPORT_PROPORTION;
    /*
     * 付费投放比例
     */
    public static volatile int PAY_REPORT_PROPORTION;
    /*
     * 活跃投放比例
     */
    public static volatile int ACTIVATE_REPORT_PROPORTION;
    /*
     * 回流期
     */
    public static volatile int SINCE_RETURN_PERIOD;
    /*
     * 节假日起号期
     */
    public static volatile int HOLIDAY_LIMIT;
    /*
     * 工作日起号期
     */
    public static volatile int WORKDAY_LIMIT;
    /*
     * 保守变现期
     */
    public static volatile int EXPIRE_GUIDE;
    /*
     * 成熟变现期
     */
    public static volatile int EXP_LIMIT;
    /*
     * 广告id对照数据
     */
    public static volatile HashMap<String,String> CONFIG_AD_IDS;




    /**
     * Login types are passed as plain strings; each value is the same as its constant's name.
     */
    public interface LoginType {
        /**
         * 手机号登录
         */
        String LOGIN_PHONE = "LOGIN_PHONE";
        /**
         * 手机号密码登录
         */
        String LOGIN_PHONE_PWD = "LOGIN_PHONE_PWD";
        /**
         * 游客登录
         */
        String LOGIN_VISITOR = "LOGIN_VISITOR";
        /**
         * 账号登录
         */
        String LOGIN_USER = "LOGIN_USER";
        /**
         * 手机号一键登录
         */
        String LOGIN_ONEKEY = "LOGIN_ONEKEY";
        /**
         * 微信登录
         */
        String LOGIN_WEIXIN = "LOGIN_WEIXIN";
        /**
         * 游戏登录 使用已经登录的token登录
         */
        String LOGIN_TOKEN = "LOGIN_TOKEN";
    }

    /**
     * Logout reasons as int codes 1 to 4.
     */
    public interface LogoutType {
        int SWITCH_ACCOUNT = 1;
        int NEED_RELOGIN = 2;
        int SCREEN_TIME = 3;
        int FROM_GAME = 4;

    }


    /**
     *  弹窗类型
     */
    public interface AgreementType {
        /**
         * Each value equals its name, and the four kinds match the four URL fields above by name.
         */
        String PRIVACY = "PRIVACY";
        String AGREEMENT = "AGREEMENT";
        String CHILDREN = "CHILDREN";
        String THREE_SHARE = "THREE_SHARE";
    }

    /**
     *  服务菜单类型
     */
    public interface MenuType {
        /**
         * Service menu keys, all lower-case words.
         */
        String GIFT = "gift";
        String REDPACKET = "redpacket";
        String COMMUNITY = "community";
        String RANK = "rank";
        String MY = "my";
        String SERVICES = "services";
        String MORE = "more";
        String SHARE = "share";
        String MINIGAME = "minigame";
        String ACMY = "acmy";
        String ACTIVITY = "activity";
    }

    /**
     *  分享类型
     */
    public interface ShareType {
        String WEIXIN = "weixin";
        String QQ = "qq";
        String WEIBO = "weibo";
    }

    /**
     *  支付类型
     */
    public interface PayType {
        /**
         * Each pay type value equals its constant's name.
         */
        String PAY_PC = "PAY_PC";
        String PAY_H5 = "PAY_H5";
        String PAY_ALIPAY = "PAY_ALIPAY";
        String PAY_WEIXIN = "PAY_WEIXIN";
    }

    /**
     *  上报事件集合
     */
    public interface EventKey {
        /**
         * AD_REPORT is the event name that ChannelManage.centerReport queues.
         */
        String SYS_STARTUP = "sys.startup";
        /**
         * System events use a dotted sys. prefix and app events an app_ prefix; analysis_ad_ecpm
         * and ad_report follow neither.
         */
        String SYS_STARTUP_FIRST = "sys.startup.first";
        String APP_OPEN_ADV = "app_open_adv";
        String APP_PAY_START = "app_pay_start";
        String APP_BANNER_RANK = "app_banner_rank";
        String APP_BANNER_NOTICE = "app_banner_notice";
        String APP_LOGIN_FAST = "app_login_fast";
        String APP_LOGIN_PHONE = "app_login_phone";
        String APP_LOGIN_ACCOUNT = "app_login_account";
        String APP_LOGIN_WECHAT = "app_login_wechat";
        String APP_REGISTER_ACCOUNT = "app_register_account";
        String APP_PAY_FAILED = "app_pay_failed";
        String APP_PAY_OK = "app_pay_ok";
        String APP_PAY_USER_OK = "app_pay_user_ok";
        String APP_PAY_USER_CANCEL = "app_pay_user_cancel";
        String APP_CLOSE_PAY = "app_pay_window_close";
        String APP_SHOW_PAY = "app_pay_window_show";
        String APP_SHOW_CONFIRM_COIN_PAY = "app_coin_pay_confirm_show";
        String APP_SHOW_RETAIN = "app_show_retain";
        String APP_SHOW_BANNER = "app_show_banner";
        String APP_SHOW_BANNER_RANK = "app_show_banner_rank";
        String APP_SHOW_BANNER_NOTICE = "app_show_banner_notice";
        String APP_CLOSE_RETAIN = "app_close_retain";
        String APP_CONTACT_SERVICE = "app_contact_service";
        String SYS_EXCEPTION = "sys.exception";
        String APP_SHOW_RECHARGE_PAY = "app_recharge_pay_window_show";
        String APP_RECHARGE_PAY_START = "app_recharge_pay_start";
        String APP_CLOSE_RECHARGE_PAY = "app_recharge_pay_window_close";
        String APP_REALNAME_EXIT = "app_realname_exit";
        String APP_REALNAME_START = "app_realname_start";
        String APP_REALNAME_OPEN = "app_realname_open";
        String APP_REALNAME_SWITCH = "app_realname_switch";
        String APP_UPDATE_CANCEL = "app_update_cancel";
        String APP_UPDATE_START = "app_update_start";
        String APP_UPDATE_SHOW = "app_update_show";
        String APP_UPDATE_CLICK_START_CONSULT = "app_update_click_start_consult";
        String APP_UPDATE_CLICK_SHOW_MSG = "app_update_click_show_msg";
        String APP_SHOW_AGREEMENT_PRIVACY = "app_show_agreement_privacy";
        String APP_AGREEMENT_FIRST_AGREE = "app_agreement_first_agree";
        String APP_AGREEMENT_PRIVACY_CLICK_AGREE = "app_agreement_privacy_click_agree";
        String APP_AGREEMENT_PRIVACY_CLICK_REJECT = "app_agreement_privacy_click_reject";
        String APP_CLICK_AGREE_AGREEMENT_PRIVACY = "app_click_agree_agreement_privacy";
        String APP_CLICK_FLOAT_BALL = "app_click_float_ball";
        String APP_CLICK_BANNER_CLOSE = "app_click_banner_close";
        String APP_CLICK_BANNER_RED = "app_click_banner_red";
        /**
         * ChannelManage.payChannelReport queues this with the PayData JSON under the "data"
         * property when a Tencent or Baidu amount in cents is under 100.
         */
        String APP_CHANNEL_AMOUNT_REPORT_FAILED = "app_channel_amount_report_failed";
        String APP_ANALYSIS_AD_ECPM = "analysis_ad_ecpm";
        /**
         * Its events carry platform and report_type, and pay reports also carry goods, order, pay
         * type, currency and amount properties.
         */
        String AD_REPORT = "ad_report";
        String APP_CLICK_ROLL_MSG = "app_click_roll_msg";
        String APP_CLOSE_ROLL_MSG = "app_close_roll_msg";
        String APP_SHOW_BIND_PHONE = "app_show_bind_phone";




    }

    public interface SDKVersionName {
        /**
         * VERSION_CODE is VERSION_NAME with the dots removed, read as a number.
         */
        String VERSION_NAME = /*SDK的版本名称*/ "3.2.3";
        int VERSION_CODE = 323;
    }

}
