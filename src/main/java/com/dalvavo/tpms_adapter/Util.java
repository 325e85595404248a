/*
 * Static, mutable values shared across screens: the preference key names, the current account, six
 * sensor ID strings, and the upload endpoint and post key.
 */
package com.dalvavo.tpms_adapter;

/**
 * The account and the upload settings, shared by the screens.
 */
public class Util {
	/**
	 * These are preference key names, not values.
	 */
	public static final String Shared_memberID = "memberID";
	public static final String Shared_accountName = "accountName";
	public static String memberID = "", accountName = "";
	/**
	 * Each wheel's sensor ID in hex, as uploaded. "0" means no ID is stored and blocks the upload.
	 */
	public static String tpms_ID_1 = "0", tpms_ID_2 = "0", tpms_ID_3 = "0", tpms_ID_4 = "0", tpms_ID_5 = "0",
			tpms_ID_6 = "0";
	/**
	 * The upload service. By default the stand-in of stubs/UploadServer.java on this machine.
	 */
	public static String upTPMSAPI = "http://127.0.0.1:8765/upTPMS";
	/**
	 * The key sent with each post; the service refuses a post without it.
	 */
	public static String tpmsPOST_KEY = "tpms-adapter-key";
}
