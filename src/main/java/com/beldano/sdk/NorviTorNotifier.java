/*
 * Gives the SDK's screens two static hooks back to the game and SDK state: a payment cancel
 * forwarded to the game's PayListener, and the privacy choice kept in Constants.
 */
package com.beldano.sdk;

/**
 * Tells the game, and the SDK's own state, of user choices made in the SDK's screens.
 */
public class NorviTorNotifier {

    /**
     * The user left a payment: the game's pay listener, when set, hears onCancel.
     */
    public static void payCancelListener(String orderNum) {
        // With no listener set the cancel is dropped.
        if (NorviTor.mPayListener != null) {
            NorviTor.mPayListener.onCancel(orderNum);
        }
    }

    /**
     * Records whether the user agreed to the privacy policy.
     */
    public static void notifyAwPrivacy(boolean agree) {
        Constants.IS_AGREE_POLICY = agree;
    }
}
