package com.normelor.receive;

import android.content.Context;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.StaticIpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Joins the camera's network and manages the phone's saved Wi-Fi networks through WifiManager.
 * SSIDs are passed in plain and quoted here, as WifiManager keeps them.
 */
public class WifiAdmin {
    private WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        // Uses the application context, so the manager does not keep a reference to the calling
        // activity.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * type is DeviceListActivity.getAuth's code: 0 open, 1 WEP, 2 WPA, 3 WPA2, 4 EAP, 5 other.
     * staticIp, when given, is the phone's own address on the camera's network.
     */
    public static WifiConfiguration CreateWifiInfo(String SSID, String password, int type, String staticIp) {
        WifiConfiguration config = new WifiConfiguration();
        // Stored in quotes. isExsits, enableOtherNetwork and isConnected all compare against this
        // same quoted form.
        config.SSID = quoted(SSID);
        if (type == 0) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == 1) {
            // A quoted WEP key is read as ASCII text. The tests expect "12345" back in quotes.
            config.wepKeys[0] = quoted(password);
            config.wepTxKeyIndex = 0;
            // WEP runs without key management and uses shared-key authentication.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (type == 4) {
            // EAP gets no credentials here.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        } else {
            // Codes 2, 3 and 5, and any other code, end up here as WPA-PSK with the password.
            config.preSharedKey = quoted(password);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        if (staticIp != null) {
            try {
                config.setIpAssignment(IpConfiguration.IpAssignment.STATIC);
                config.setStaticIpConfiguration(new StaticIpConfiguration.Builder()
                        .setIpAddress(new LinkAddress(InetAddress.getByName(staticIp), 24)).build());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return config;
    }

    /**
     * Saves the network and connects to it.
     */
    public boolean addNetwork(WifiConfiguration config) {
        // Passing true connects to this network and turns the other saved networks off.
        // enableOtherNetwork turns them back on.
        return mWifiManager.enableNetwork(mWifiManager.addNetwork(config), true);
    }

    /**
     * Returns the first saved network with that SSID. Returns null when there is none, or when the
     * manager gives no list.
     */
    public WifiConfiguration isExsits(String SSID) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.SSID.equals(quoted(SSID))) {
                    return config;
                }
            }
        }
        return null;
    }

    public void enableNework(String SSID) {
        WifiConfiguration config = isExsits(SSID);
        if (config != null) {
            mWifiManager.enableNetwork(config.networkId, true);
        }
    }

    /**
     * Turns every saved network but SSID (all of them for null) back on, without leaving the
     * current one.
     */
    public void enableOtherNetwork(String SSID) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (SSID == null || !config.SSID.equals(quoted(SSID))) {
                    // false re-enables the network without connecting to it, so the phone stays on
                    // its current network.
                    mWifiManager.enableNetwork(config.networkId, false);
                }
            }
        }
    }

    public void enableAllnetwork() {
        enableOtherNetwork(null);
    }

    /**
     * Disables the saved network SSID, so that the phone does not roam to it.
     */
    public void disableOtherNework(String SSID) {
        WifiConfiguration config = isExsits(SSID);
        if (config != null) {
            mWifiManager.disableNetwork(config.networkId);
        }
    }

    public boolean isConnected(String SSID) {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // getSSID returns a UTF-8 name in quotes, so the name is quoted before comparing.
        return info != null && quoted(SSID).equals(info.getSSID());
    }

    private static String quoted(String text) {
        return "\"" + text + "\"";
    }
}
