/*
 * Three outcome callbacks; NorviTorNotifier calls onCancel through NorviTor.mPayListener when it
 * is set.
 */
package com.beldano.sdk.callback;

/**
 * Outcome of a payment, told to the game with the game's own order number.
 */
public interface PayListener {
    void onSuccess(String orderNum);

    void onFail(String orderNum);

    void onCancel(String orderNum);
}
