package com.beldano.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.beldano.sdk.NorviTor;
import com.beldano.sdk.bean.EventData;
import com.beldano.sdk.bean.LoginResultBean;
import com.beldano.sdk.bean.PayData;
import com.beldano.sdk.bean.SdkConfigBean;
import com.beldano.sdk.util.fastjson.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK的本地存储（SharedPreferences，对象存为JSON）
 */
public class MMKVUtils {

    private static SharedPreferences sp() {
        return NorviTor.mApplication.getSharedPreferences("norvitor_sdk", Context.MODE_PRIVATE);
    }

    private static void putObject(String key, Object value) {
        if (value == null) {
            sp().edit().remove(key).apply();
        } else {
            sp().edit().putString(key, FastJsonUtils.toJson(value)).apply();
        }
    }

    private static <T> T getObject(String key, Class<T> clazz) {
        String json = sp().getString(key, null);
        return json == null ? null : FastJsonUtils.fromJson(json, clazz);
    }

    /**
     * 待上报的埋点队列，不为null
     */
    public static synchronized EventData getEventData() {
        EventData data = getObject("event_data", EventData.class);
        if (data == null) data = new EventData();
        if (data.events == null) data.events = new ArrayList<>();
        return data;
    }

    /**
     * Removes one queued event equal to each sent one; events saved since the upload began stay.
     */
    public static synchronized void removeEventData(List<EventData.EventsBean> sent) {
        EventData data = getEventData();
        List<String> queued = new ArrayList<>();
        for (EventData.EventsBean bean : data.events) {
            queued.add(FastJsonUtils.toJson(bean));
        }
        for (EventData.EventsBean bean : sent) {
            int i = queued.indexOf(FastJsonUtils.toJson(bean));
            if (i >= 0) {
                queued.remove(i);
                data.events.remove(i);
            }
        }
        putObject("event_data", data);
    }

    public static void saveEventData(String event) {
        EventData.EventsBean bean = new EventData.EventsBean();
        bean.event = event;
        saveEventData(bean);
    }

    public static synchronized void saveEventData(EventData.EventsBean bean) {
        EventData data = getEventData();
        data.events.add(bean);
        putObject("event_data", data);
    }

    /**
     * 每个事件名只在第一次询问时返回true
     */
    public static synchronized boolean isNeedReport(String event) {
        String key = "reported_" + event;
        if (sp().getBoolean(key, false)) return false;
        sp().edit().putBoolean(key, true).apply();
        return true;
    }

    public static LoginResultBean.DataBean getUserInfo() {
        return getObject("user_info", LoginResultBean.DataBean.class);
    }

    public static void saveUserInfo(LoginResultBean.DataBean bean) {
        putObject("user_info", bean);
    }

    public static String getToken() {
        LoginResultBean.DataBean user = getUserInfo();
        return user == null ? null : user.token;
    }

    public static PayData getPayIndent() {
        return getObject("pay_indent", PayData.class);
    }

    public static void savePayIndent(PayData data) {
        putObject("pay_indent", data);
    }

    public static PayData getH5PayResult() {
        return getObject("h5_pay_result", PayData.class);
    }

    public static void saveH5PayResult(PayData data) {
        putObject("h5_pay_result", data);
    }

    public static void saveH5PayIndent(PayData data) {
        putObject("h5_pay_indent", data);
    }

    /**
     * 上次弹出更新提示的时间（秒）
     */
    public static long getLastShowVersionDialogTime() {
        return sp().getLong("last_show_version_dialog_time", 0);
    }

    public static void resetShowVersionDialogTime(long seconds) {
        sp().edit().putLong("last_show_version_dialog_time", seconds).apply();
    }

    /**
     * 上次进入游戏的时间（毫秒）
     */
    public static long getLastEnterGameTime() {
        return sp().getLong("last_enter_game_time", 0);
    }

    public static void setLastEnterGameTime(long millis) {
        sp().edit().putLong("last_enter_game_time", millis).apply();
    }

    public static SdkConfigBean.DataBean getSdkConfig() {
        return getObject("sdk_config", SdkConfigBean.DataBean.class);
    }

    public static void saveSdkConfig(SdkConfigBean.DataBean bean) {
        putObject("sdk_config", bean);
    }
}
