package com.normelor.receive;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

/**
 * Joins a network through the saved configurations, as phones below Android 10 do. WifiAdmin does
 * the work.
 */
public class WifiSupport {
    /**
     * The ordinal of each type is WifiAdmin's type code.
     */
    public enum WifiCipherType {
        /**
         * This is the only constant, so createWifiConfig always builds an open network.
         */
        WIFICIPHER_NOPASS
    }

    public static WifiConfiguration isExsits(String SSID, Context context) {
        return new WifiAdmin(context).isExsits(SSID);
    }

    public static WifiConfiguration createWifiConfig(String SSID, String password, WifiCipherType type) {
        // A null staticIp leaves the address assignment at the config's default.
        return WifiAdmin.CreateWifiInfo(SSID, password, type.ordinal(), null);
    }

    public static boolean addNetWork(WifiConfiguration config, Context context) {
        return new WifiAdmin(context).addNetwork(config);
    }
}
