/*
 * One-method callback for a finished platform-coin recharge, carrying no result data.
 */
package com.beldano.sdk.callback;

/**
 * Called once a platform-coin recharge has gone through.
 */
public interface RechargeCoinListener {
    void onSuccess();
}
