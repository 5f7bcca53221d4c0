/*
 * Shared constants for the device protocol: mode numbers, card status codes, the command strings
 * MyClient sends and the reply words it matches, and the setting-line markers. It also holds
 * static helpers for switching activities with a transition animation, and for detecting Wi-Fi and
 * its gateway address.
 */
package com.cytenix.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.cytenix.R;

public class MyUnity {
	/**
	 * MODE_REFRESH and MODE_REFRESH_PLAYBACK survive a client reset, while the other modes fall
	 * back to MODE_NOTHING.
	 */
	public static final int MODE_NOTHING = 0;
	public static final int MODE_READY = 1;
	public static final int MODE_REC = 2;
	public static final int MODE_PREVIEW = 3;
	public static final int MODE_PLAYBACK = 4;
	public static final int MODE_SETTING = 5;
	public static final int MODE_REFRESH = 6;
	public static final int MODE_REFRESH_PLAYBACK = 7;
	
	public static final int BATTERY_NOTHING = -1;
	
	/**
	 * Negative values mark card states; zero or more is free space, and CARD_FULL shares 0 with
	 * that range.
	 */
	public static final int CARD_NOT_EXIST = -1;
	public static final int CARD_UNKNOW_ERROR = -2;
	public static final int CARD_FORMAT_ERROR = -3;
	public static final int CARD_PROTECTED = -4;
	public static final int CARD_NOTHING = -5;

	public static final int CARD_FULL = 0;
	
	/**
	 * Command strings are sent with CRLF appended by MyClient; RET strings are compared against
	 * whole replies or single space-split tokens.
	 */
	static final String CMD_GET_CURRENT_MODE 	= "GET CURRENT MODE";
	static final String CMD_GET_CHARGER 		= "GET CHARGER";
	static final String CMD_GET_BATTERY 		= "GET BATTERY";
	static final String CMD_GET_CARD 			= "GET CARD";
	static final String CMD_DYN_SETTING_START 	= "DYN SETTING START";
	static final String CMD_DYN_SETTING_STOP 	= "DYN SETTING STOP";
	static final String CMD_SETTING_OUT 		= "SETTING OUT";
	static final String CMD_RUN_APP 			= "RUN APP";
	static final String CMD_PLAYBACK_START 		= "PLAYBACK START";
	static final String CMD_REC_START 			= "REC START";
	static final String CMD_CLOSE_APP			= "CLOSE APP";
	static final String RET_READY_MODE 			= "READY MODE";
	static final String RET_POWER_OFF 			= "POWER OFF";
	static final String RET_PREVIEW_MODE 		= "PREVIEW MODE";
	static final String RET_PLAYBACK_MODE 		= "PLAYBACK MODE";
	static final String RET_REC_MODE 			= "REC MODE";
	static final String RET_DYNAMIC_SETTING_MODE= "DYNAMIC SETTING MODE";
	static final String RET_CAPTURE				= "CAPTURE";
	
	static final String RET_COMMAND_FAIL				= "COMMAND FAIL";
	static final String RET_IMPORT_VALUE_FORAMT_FAIL	= "IMPORT VALUE FORAMT FAIL";
	static final String RET_IMPORT_VALUE_OVER_RANGE		= "IMPORT VALUE OVER RANGE";
	static final String RET_REC_MODE_CAN_NOT_DO_SETTING	= "REC MODE CAN NOT DO SETTING";
	static final String RET_MODE				= "MODE";
	static final String RET_SWITCH 				= "SWITCH";
	static final String RET_OK 					= "OK";
	static final String RET_NG 					= "NG";
	static final int SWITCH_NG 					= -1;
	static final int SWITCH_NOTHING 			= 0;
	static final int SWITCH_OK 					= 1;
	static final String RET_CARD 				= "CARD";
	static final String RET_FULL 				= "FULL";
	static final String RET_FREE 				= "FREE";
	static final String RET_SPACE 				= "SPACE";
	static final String RET_ERROR 				= "ERROR";
	static final String RET_FORMAT 				= "FORMAT";
	static final String RET_UNKNOW 				= "UNKNOW";
	static final String RET_NO 					= "NO";
	static final String RET_BATTERY 			= "BATTERY";
	static final String RET_CHARGER 			= "CHARGER";
	static final String RET_IN 					= "IN";
	static final String RET_OUT 				= "OUT";
	static final String RET_PROTECTED 			= "PROTECTED";

	/**
	 * Separates the fields of a setting line; inside the last field a single "#" separates list
	 * values from the unit.
	 */
	static final String SETTING_KEY 			= "##";
	public static final String SETTING_STR 		= "STR";
	public static final String SETTING_BAR 		= "BAR";
	public static final String SETTING_DATE 	= "DATE";
	public static final String SETTING_LIST 	= "LIST";
	public static final String SETTING_BUTTON 	= "BUTTON";

	public static final String SETTING_Capture_Mode = "Capture Mode";
	public static final String SETTING_Default 	= "Default";
	
	static public enum EFFECTS {
		ACTIVITY_EFFECTS_BACK ,
		ACTIVITY_EFFECTS_NEXT ,
		ACTIVITY_EFFECTS_ROTATE ,
		ACTIVITY_EFFECTS_ZOOM ,
		ACTIVITY_EFFECTS_ALPHA 
	}
	
	static public void changeUi(Activity myactivity ,Context context , Class<?> class1 , EFFECTS effect){
		changeUi(myactivity, context, class1, effect, true);
	}
	
	/**
	 * flag true finishes the calling activity. The transition override comes after startActivity
	 * and finish, which is where Android applies overridePendingTransition.
	 */
	static public void changeUi(Activity myactivity ,Context context , Class<?> class1 , EFFECTS effect , boolean flag){
		Intent i = new Intent();
		i.setClass( context , class1 );
		myactivity.startActivity(i);
		if(flag)myactivity.finish();
		setChangeEffects(myactivity, effect);
	}
	
	/**
	 * Any effect not matched above, null included, falls through to the alpha fade.
	 */
	static public void setChangeEffects(Activity myactivity ,EFFECTS effect){
		if (effect == EFFECTS.ACTIVITY_EFFECTS_BACK) myactivity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        else if (effect == EFFECTS.ACTIVITY_EFFECTS_NEXT) myactivity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        else if (effect == EFFECTS.ACTIVITY_EFFECTS_ROTATE) myactivity.overridePendingTransition(R.anim.rotate_in, R.anim.rotate_out);
        else if (effect == EFFECTS.ACTIVITY_EFFECTS_ZOOM) myactivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        else myactivity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
	}
	
	/**
	 * Returns true when there is no active network or the active one is not Wi-Fi, so true means
	 * "not on Wi-Fi".
	 */
	public static boolean checkWifi(Context context) {
        boolean flag = false;
       ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
       
       
       NetworkInfo info = mConnectivity.getActiveNetworkInfo();
       if(info==null){
           flag=true;
       }else{
          if(info.getType()!=ConnectivityManager.TYPE_WIFI){
             flag=true; 
          }
       }

       return flag;
   } 
	
	public static String getGateway(Context context) {
    	WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
    	
    	String gw_str = null;
    	// DhcpInfo packs the gateway with the first octet in the lowest byte; for example
    	// 0x0101A8C0 gives 192.168.1.1. A zero gateway leaves the result null.
    	if(dhcp.gateway != 0) {
	    	int gw = dhcp.gateway;
			int gw1 = gw&0xff;
			int gw2=gw>>8&0xff;
			int gw3=gw>>16&0xff;
			int gw4=gw>>24&0xff;
			gw_str =gw1+"."+gw2+"."+gw3+"."+gw4;
        }
        return gw_str;
	}
}
