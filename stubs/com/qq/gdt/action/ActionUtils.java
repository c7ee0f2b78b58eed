/*
 * Plain stand-in for the Tencent (GDT) user-action ad SDK's ActionUtils; the ad SDK is not rebuilt
 * here. It holds only the members ChannelManage calls, and each call just logs itself under the
 * tag "ActionUtils".
 */
package com.qq.gdt.action;

import android.util.Log;

public class ActionUtils {

    private static final String TAG = "ActionUtils";

    public static void onRegister(String method, boolean isSuccess) {
        Log.d(TAG, "onRegister " + method + " " + isSuccess);
    }

    public static void onLogin(String method, boolean isSuccess) {
        Log.d(TAG, "onLogin " + method + " " + isSuccess);
    }

    public static void onPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                  String paymentChannel, String currency, int value, boolean isSuccess) {
        Log.d(TAG, "onPurchase " + contentType + " " + contentName + " " + contentId + " " + contentNumber
                + " " + paymentChannel + " " + currency + " " + value + " " + isSuccess);
    }
}
