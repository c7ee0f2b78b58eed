/*
 * Plain stand-in for the Tencent (GDT) user-action ad SDK's GDTAction; the ad SDK is not rebuilt
 * here. It holds only the members ChannelManage calls, and each call just logs itself under the
 * tag "GDTAction".
 */
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

public class GDTAction {

    private static final String TAG = "GDTAction";

    public static void init(Context context, String userActionSetId, String appSecretKey, String channelId) {
        Log.d(TAG, "init " + userActionSetId + " " + appSecretKey + " " + channelId);
    }

    public static void setUserUniqueId(String userUniqueId) {
        Log.d(TAG, "setUserUniqueId " + userUniqueId);
    }

    public static void logAction(String actionType) {
        Log.d(TAG, "logAction " + actionType);
    }
}
