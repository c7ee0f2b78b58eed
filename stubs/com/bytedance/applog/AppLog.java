/*
 * Plain stand-in for the Toutiao (ByteDance) AppLog ad SDK; the ad SDK is not rebuilt here. It
 * holds only the members ChannelManage calls, and each call just logs itself under the tag
 * "AppLog".
 */
package com.bytedance.applog;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class AppLog {

    private static final String TAG = "AppLog";

    public static void init(Context context, InitConfig config) {
        Log.d(TAG, "init " + config.aid + " " + config.channel);
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume " + activity.getClass().getName());
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause " + activity.getClass().getName());
    }
}
