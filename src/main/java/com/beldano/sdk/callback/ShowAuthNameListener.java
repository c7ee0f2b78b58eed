/*
 * One hook taking two flags; NorviTor.showAuthNameListener holds the host's instance.
 */
package com.beldano.sdk.callback;

/**
 * Set by a host that shows real-name verification itself; it then replaces the SDK's dialog.
 */
public interface ShowAuthNameListener {
    void showAuthName(boolean show, boolean clickShowRealName);
}
