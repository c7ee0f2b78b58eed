package com.beldano.sdk.util;

import android.os.Looper;
import android.widget.Toast;

import com.beldano.sdk.NorviTor;

public class ToastUtil {

    /**
     * 在主线程弹出短提示
     */
    public static void toast(String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(NorviTor.mApplication, msg, Toast.LENGTH_SHORT).show();
        } else {
            MainLooper.getInstance().post(() -> toast(msg));
        }
    }
}
