/*
 * One no-argument hook, held in NorviTor.showIndulgeHintListener when the host sets it.
 */
package com.beldano.sdk.callback;

/**
 * Set by a host that shows the anti-addiction hint itself; it then replaces the SDK's dialog.
 */
public interface ShowIndulgeHintListener {
    void showIndulgeHint();
}
