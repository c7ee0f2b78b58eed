package com.beldano.sdk.util;

import android.util.Log;

/**
 * 日志，仅在isDebug时输出
 */
public class LogTool {

    public static final String TAG_PUBLIC = "NorviTor";

    public static boolean isDebug;

    public static void d(String msg) {
        if (isDebug) Log.d(TAG_PUBLIC, msg);
    }

    public static void w(String msg) {
        if (isDebug) Log.w(TAG_PUBLIC, msg);
    }

    public static void e(String msg) {
        if (isDebug) Log.e(TAG_PUBLIC, msg);
    }

    public static void e(Throwable e) {
        if (isDebug) Log.e(TAG_PUBLIC, String.valueOf(e), e);
    }
}
