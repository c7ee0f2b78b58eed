/*
 * Reads the host's package name, which needs NorviTor.init first, and the wlan0 hardware address
 * as colon-separated hex, falling back to a fixed string.
 */
package com.beldano.sdk.util;

import com.beldano.sdk.NorviTor;

import java.net.NetworkInterface;
import java.net.SocketException;

public class DeviceUtil {

    public static String getPackageName() {
        return NorviTor.mApplication.getPackageName();
    }

    /**
     * wlan0的MAC地址，取不到时为"02:00:00:00:00:00"
     */
    public static String getMac() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            // A missing interface, a null address and an empty one all end at the fallback below.
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    // Each byte becomes two uppercase hex digits, e.g. a byte of -1 gives "FF",
                    // since %X on a Byte prints its unsigned value.
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (SocketException ignored) {
        }
        return "02:00:00:00:00:00";
    }
}
