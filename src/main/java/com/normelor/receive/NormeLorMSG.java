/*
 * Holds the constants that the receive threads and their handlers share: string keys for settings
 * and Bundle data, the camera host, and the integer codes that Handler messages are sent and
 * dispatched by.
 */
package com.normelor.receive;

public class NormeLorMSG {
	/**
	 * Writer and reader must use the same key text, so renaming a value loses anything stored
	 * under the old key.
	 */
	public static final String NORMELOR_SETUP_NAME = 	"NormeLorSetting";
	public static final String NORMELOR_SETUP_SSID = "SSID";
	public static final String NORMELOR_SETUP_PASSWORD = "PASSWORD";
	public static final String NORMELOR_SETUP_RESULT = "RESULT";
	public static final String NORMELOR_SETUP_CHANNEL = "CHANNEL";
	public static final String NORMELOR_SETUP_ENTYPE = "ENTYPE";
	public static final String NORMELOR_STATIC_IP = "IPADDR";

	/**
	 * The camera's address, read once from the system property normelor.camera.host.
	 */
	public static final String CAMERA_HOST = System.getProperty("normelor.camera.host", "192.168.0.1");
	
	/**
	 * The general codes run from 1 to 29 without gaps. Each must stay unique, since a Handler
	 * tells messages apart only by this value. For example, the snapshot thread sends 20 with the
	 * image in the Bundle and 28 with its bound port under "port".
	 */
	public static final int MSG_CONNECT_INIT = 1;
	public static final int MSG_CONNECT_SUCCESS = 2;
	public static final int MSG_CONNECT_FAIL = 3;
	public static final int MSG_GET_HEART_BIT = 4;
	public static final int MSG_SEND_HEART_BIT_FAIL = 5;	
	public static final int MSG_GET_FIRST_IMAGE = 6;
	public static final int MSG_GET_IMAGE_BUFFER = 7;	
	public static final int MSG_GET_IMAGE_FAIL = 8;
	public static final int MSG_GET_DATA_TIMEOUT = 9;	
	public static final int MSG_GET_HB_FAIL = 10;
	public static final int MSG_WIFI_SCAN_OK = 11;
	public static final int MSG_WIFI_SCAN_FAIL = 12;
	public static final int MSG_WIFI_SET_PASSWORD_OK = 13;	
	public static final int MSG_WIFI_SET_PASSWORD_FAIL = 14;
	public static final int MSG_WIFI_SET_CHANNEL_OK = 15;
	public static final int MSG_WIFI_SET_CHANNEL_FAIL = 16;
	public static final int MSG_WIFI_PWD_ENABLE = 17;
	public static final int MSG_WIFI_PWD_DISABLE = 18;
	public static final int MSG_GET_AUDIO_BUFFER = 19;
	public static final int MSG_GET_SNAPSHOT_BUFFER = 20;
	public static final int MSG_GET_RESOLUTION = 21;
	public static final int MSG_SET_BUTTON_ENABLE = 22;
	/**
	 * The record thread uses code 25 for its own port notice, with the same "port" Bundle key.
	 */
	public static final int MSG_SEND_VIDEO_PROT = 23;
	public static final int MSG_SEND_AUDIO1_PROT = 24;
	public static final int MSG_SEND_AUDIO2_PROT = 25;
	public static final int MSG_SEND_TXWAKEUP_PROT = 26;
	public static final int MSG_SEND_RXWAKEUP_PROT = 27;
	public static final int MSG_SEND_CMD1_PROT = 28;
	public static final int MSG_SEND_CMD2_PROT = 29;
	
	public static final int MSG_GET_TWC_WRONG_DATA = 32;
	public static final int MSG_GET_TWC_DATA = 33;
	public static final int MSG_TWC_CONNECT_SUCCESS = 34;	
		
	
	/**
	 * Failure codes are grouped by hundreds, 1xx, 2xx and 3xx, two per group, so they cannot clash
	 * with the low codes.
	 */
	public static final int MSG_WIFI_SENDHB_CON_FAIL = 301;
	public static final int MSG_WIFI_SENDNHB_SEND_FAIL = 302;
	
	public static final int MSG_WIFI_RECEIVEDATA_CON_FAIL = 201;
	public static final int MSG_WIFI_RECEIVEDATA_REC_FAIL = 202;
	
	public static final int MSG_WIFI_LISTENHB_CON_FAIL = 101;
	public static final int MSG_WIFI_LISTENHB_REC_FAIL = 102;	
	
	/**
	 * Zero is the success code, and the 600 range holds the current-SSID and reconnect messages.
	 */
	public static final int MSG_OK = 0;
	public static final int MSG_CUR_SSID = 600;
	
	public static final int MSG_RECONNECT_WIFI = 601;

}
