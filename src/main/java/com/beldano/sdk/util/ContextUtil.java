/*
 * Tells whether a context can no longer be used for UI; a non-Activity context such as the
 * Application always counts as alive.
 */
package com.beldano.sdk.util;

import android.app.Activity;
import android.content.Context;

public class ContextUtil {

    /**
     * null，或已结束/正在结束的Activity
     */
    public static boolean isDestroy(Context context) {
        if (context == null) return true;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }
}
