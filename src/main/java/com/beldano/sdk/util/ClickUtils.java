/*
 * Debounces clicks with one shared static timestamp, so a click on any view blocks clicks on every
 * other view for a second.
 */
package com.beldano.sdk.util;

public class ClickUtils {

    private static long lastClickTime;

    /**
     * 距上次有效点击不足1000毫秒时为true；否则记为一次有效点击
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 1000) return true;
        lastClickTime = now;
        return false;
    }
}
