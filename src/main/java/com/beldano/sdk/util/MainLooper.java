package com.beldano.sdk.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程Handler
 */
public class MainLooper extends Handler {

    private static final MainLooper instance = new MainLooper();

    private MainLooper() {
        super(Looper.getMainLooper());
    }

    public static MainLooper getInstance() {
        return instance;
    }
}
