/*
 * Converts between dp and px with the application's density, rounding half up, e.g. 8dp at density
 * 2.75 gives (int)(22 + 0.5) = 22; it needs NorviTor.init first.
 */
package com.beldano.sdk.util;

import com.beldano.sdk.NorviTor;

public class DensityUtil {

    public static int dp2px(float dp) {
        return (int) (dp * density() + 0.5f);
    }

    public static int px2dip(float px) {
        return (int) (px / density() + 0.5f);
    }

    private static float density() {
        return NorviTor.mApplication.getResources().getDisplayMetrics().density;
    }
}
