/*
 * Two callbacks from the exit prompt, one for each choice the user makes.
 */
package com.beldano.sdk.callback;

/**
 * Answer of the exit-game prompt: onSuccess when the user quits, onCancel when the user stays.
 */
public interface ExitListener {
    void onSuccess();

    void onCancel();
}
