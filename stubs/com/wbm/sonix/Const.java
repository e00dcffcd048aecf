package com.wbm.sonix;

/**
 * Stand-in for the camera maker's library, which cannot be had here. It holds only what the app
 * reads: the SSID prefix of the camera's access point.
 */
public class Const {
    public static final String WIFI_PREFIX = "SONiX";
}
