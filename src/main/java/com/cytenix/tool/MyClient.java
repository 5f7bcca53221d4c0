/*
 * Talks to a device over a text socket protocol and mirrors the device's state into the shared
 * MyData object. Commands go out as single lines ending in CRLF through write(). Replies arrive in
 * parse_read(String), which splits them on spaces, updates MyData fields and reports each change
 * through Callback. On each parse_write call the client resets its first-connection state and asks
 * for the current mode; the first reply drives watchFirstMode, which forces a switch into preview
 * or playback. Once a switch is confirmed, a background thread polls battery and card space.
 */
package com.cytenix.tool;

import android.content.Context;

import com.cytenix.MyData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velbetor.lib.Socket_Client;

public class MyClient extends Socket_Client{
	/**
	 * Receives every state change parsed from device replies; it must be set before any reply or
	 * timeout arrives, because it is called without a null check.
	 */
	static public interface Callback {
		public void SendDialog(boolean isShow);
		public void changeMode(int upperMode , int changeMode);
		public void cardFull();
		public void cardProtected();
		public void cardFormatError(int errorCode);
		public void cardUnknownError(int errorCode);
		public void cardNotExist(int errorCode);
		public void cardFreeSpace(int cardFreeSpace);
		public void powerOff();
		public void socketTimeout();
		public void battery(int battery);
		public void batteryCharger(boolean close);
		public void commandFail();
		public void importValueFormatFail();
		public void importValueOverRange();
		public void captureMode(String cMode);
		public void recModeCanNotDoSetting();
	}
	
	private MyData my;
	private Callback callback;
	/**
	 * Mode requested by a send*Mode call and still waiting for a SWITCH OK reply; MODE_NOTHING
	 * means no switch is pending.
	 */
	private int sendMode = 0;
	/**
	 * Stays true from parse_write until the first confirmed switch (or a REC reply), so the first
	 * mode reply is routed to watchFirstMode instead of being accepted as is.
	 */
	public boolean firstFlag = true;
	/**
	 * Rows collected during a dynamic setting listing, one map per setting line; cleared by
	 * sendDynSettingStart.
	 */
	public List<Map<String, Object>> setting_data = new ArrayList<Map<String, Object>>();
	private Thread thread;
	/**
	 * Loop flag for the polling thread; stopThread clears it.
	 */
	private boolean Thread_f = true;
	/**
	 * Poll tick counter: -1 pauses polling, and 0 or more counts seconds since polling was
	 * enabled.
	 */
	private int threadCount = -1;
	
	public MyClient(MyData my) {
		// Passes a 3000 timeout and -1 to the superclass; the polling thread starts here but stays
		// idle while threadCount is -1.
		super(my.ip, my.port, 3000, -1);
		this.my = my;
		createThread();
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void parse_read(byte[] cmd) {
		
	}

	@Override
	public void parse_write() {
		// Starts each connection from a clean slate: no first switch yet, polling paused, and a
		// request for the current mode whose reply drives watchFirstMode.
		setTimeout(my.timeout);
		firstFlag = true;
		threadCount = -1;
		getCurrentMode();
	}
	
	public void open(Context context) {
		// checkWifi returns true when the device is not on Wi-Fi, so the address is replaced by
		// the Wi-Fi gateway only when Wi-Fi is active.
		my.noNetwork = MyUnity.checkWifi(context);
		if(!my.noNetwork) {
			my.ip = MyUnity.getGateway(context);
			super.setSocketClientInfo(my.ip, my.port);
		}
		// noNetwork is forced true here whatever checkWifi said, and only watchFirstMode sets it
		// false again once a mode reply arrives.
		my.noNetwork = true;
		super.open();
	}
	
	private void setDefault() {
		// The refresh modes are kept so that watchFirstMode can go back to playback after a
		// reconnect when the mode was MODE_REFRESH_PLAYBACK.
		if(my.currentMode == MyUnity.MODE_REFRESH_PLAYBACK || my.currentMode == MyUnity.MODE_REFRESH) {
			
		} else {
			my.currentMode = MyUnity.MODE_NOTHING;
		}
		sendMode = MyUnity.MODE_NOTHING;
		my.battery = 0;
		my.cardFreeSpace = MyUnity.CARD_NOTHING;
		my.captureMode = "";
		my.batteryCharger = false;
	}
	
	@Override
	public void timeout() {
		setDefault();
		callback.socketTimeout();
	}

	/**
	 * Replies are tested in a fixed order; setting lines containing "##" are tried last, so a line
	 * whose first word matches an earlier branch never reaches the setting parser.
	 */
	@Override
	public void parse_read(String cmd) {
		// SWITCH OK
		// 0 1		
		String[] token = cmd.split(" ");
		
		if(token[0].equals(MyUnity.RET_SWITCH)) {
			if(token[1].equals(MyUnity.RET_OK)) {
				 // A switch is applied only when a request is pending and changes the mode; the
				 // first confirmed switch also reads the charger state and sets threadCount to 0,
				 // which starts polling.
				 if(sendMode != MyUnity.MODE_NOTHING && my.currentMode != sendMode) {
					 callback.changeMode(my.currentMode, sendMode);
					 my.currentMode = sendMode;
					 sendMode = MyUnity.MODE_NOTHING;
					callback.SendDialog(false);
					if(firstFlag) {
						firstFlag = false;
						getCharger();
						threadCount = 0;
					}
				 }
			} else if(token[1].equals(MyUnity.RET_NG)) {
			}
			
		} else if(token[0].equals(MyUnity.RET_CARD)) {
			if(token.length == 2) {
				if(token[1].equals(MyUnity.RET_FULL)) {
					my.cardFreeSpace = MyUnity.CARD_FULL;
					
					// The wait dialog is hidden only when no mode switch is pending, so a switch
					// dialog stays up until SWITCH OK.
					if(sendMode==MyUnity.MODE_NOTHING) {
						callback.SendDialog(false);
					}
					callback.cardFull();
				} else if(token[1].equals(MyUnity.RET_PROTECTED)) {
					my.cardFreeSpace = MyUnity.CARD_PROTECTED;
					callback.cardProtected();
				}
			} else if(token.length == 4) {
				// For example "CARD FREE SPACE 1024" has four tokens, so cardFreeSpace becomes
				// 1024; the non-negative free-space values share the field with the negative
				// CARD_* status codes.
				if(token[1].equals(MyUnity.RET_FREE) && token[2].equals(MyUnity.RET_SPACE)) {
					my.cardFreeSpace = Integer.valueOf(token[3]);
					callback.cardFreeSpace(my.cardFreeSpace);
				}
			} else if(token.length == 5) {
				// Five-token errors carry their numeric code in the last token, which is passed to
				// the callback.
				if(token[1].equals(MyUnity.RET_FORMAT) && token[2].equals(MyUnity.RET_ERROR)) {
					my.cardFreeSpace = MyUnity.CARD_FORMAT_ERROR;
					callback.cardFormatError(Integer.valueOf(token[4]));
				} else if(token[1].equals(MyUnity.RET_UNKNOW) && token[2].equals(MyUnity.RET_ERROR)) {
					my.cardFreeSpace = MyUnity.CARD_UNKNOW_ERROR;
					callback.cardUnknownError(Integer.valueOf(token[4]));
				}
			}
		} else if(token[0].equals(MyUnity.RET_NO) && token[1].equals(MyUnity.RET_CARD)) {
			// The error code is read from the fourth token of the NO CARD reply.
			my.cardFreeSpace = MyUnity.CARD_NOT_EXIST;
			callback.cardNotExist(Integer.valueOf(token[3]));
		} else if(cmd.equals(MyUnity.RET_POWER_OFF)) {
			// The callback runs before setDefault, so it still sees the mode held before the
			// power-off.
			callback.powerOff();
			setDefault();
		} else if(token[0].equals(MyUnity.RET_BATTERY)) {
			my.battery = Integer.valueOf(token[1]);
			callback.battery(my.battery);
		} else if(token[0].equals(MyUnity.RET_CHARGER)) {
			if(token[1].equals(MyUnity.RET_IN)) {
				my.batteryCharger = true;
				callback.batteryCharger(my.batteryCharger);
			} else if(token[1].equals(MyUnity.RET_OUT)) {
				my.batteryCharger = false;
				callback.batteryCharger(my.batteryCharger);
			}
		} else if(cmd.equals(MyUnity.RET_READY_MODE) || cmd.equals(MyUnity.CMD_CLOSE_APP)) {
			// The device's mode reply and the echoed command string are treated alike. On the
			// first connection watchFirstMode decides what to do; later the mode is accepted and
			// the dialog is closed.
			if(my.currentMode != MyUnity.MODE_READY) {
				if(firstFlag) {
					watchFirstMode(MyUnity.MODE_READY);
				} else {
					callback.changeMode(my.currentMode, MyUnity.MODE_READY);
					my.currentMode = MyUnity.MODE_READY;
					callback.SendDialog(false);
				}
			}
		} else if(cmd.equals(MyUnity.RET_PREVIEW_MODE) || cmd.equals(MyUnity.CMD_RUN_APP)) {
			if(my.currentMode != MyUnity.MODE_PREVIEW) {
				if(firstFlag) {
					watchFirstMode(MyUnity.MODE_PREVIEW);
				} else {
					callback.changeMode(my.currentMode, MyUnity.MODE_PREVIEW);
					my.currentMode = MyUnity.MODE_PREVIEW;
					callback.SendDialog(false);
				}
			}
		} else if(cmd.equals(MyUnity.RET_PLAYBACK_MODE) || cmd.equals(MyUnity.CMD_PLAYBACK_START)) {
			if(my.currentMode != MyUnity.MODE_PLAYBACK) {
				if(firstFlag) {
					watchFirstMode(MyUnity.MODE_PLAYBACK);
				} else {
					callback.changeMode(my.currentMode, MyUnity.MODE_PLAYBACK);
					my.currentMode = MyUnity.MODE_PLAYBACK;
					callback.SendDialog(false);
				}
			}
		} else if(cmd.equals(MyUnity.RET_REC_MODE) || cmd.equals(MyUnity.CMD_REC_START)) {
			if(my.currentMode != MyUnity.MODE_REC) {
				if(firstFlag) {
					watchFirstMode(MyUnity.MODE_REC);
				} else {
					callback.changeMode(my.currentMode, MyUnity.MODE_REC);
					my.currentMode = MyUnity.MODE_REC;
					callback.SendDialog(false);
				}
			}
		} else if(cmd.equals(MyUnity.RET_DYNAMIC_SETTING_MODE)) {
			if(my.currentMode != MyUnity.MODE_SETTING) {
				if(firstFlag) {
					watchFirstMode(MyUnity.MODE_SETTING);
				} else {
					callback.changeMode(my.currentMode, MyUnity.MODE_SETTING);
					my.currentMode = MyUnity.MODE_SETTING;
					callback.SendDialog(false);
				}
			}
		} else if(token[0].equals(MyUnity.RET_CAPTURE) && token[1].equals(MyUnity.RET_MODE)) {
			// "CAPTURE MODE A B" gives captureMode "A B"; any token past the fourth is dropped.
			my.captureMode = token[2];
			if(token.length >= 4) {
				my.captureMode += " " + token[3];
			}
			callback.captureMode(my.captureMode);
		} else if(cmd.equals(MyUnity.RET_COMMAND_FAIL)) {
			callback.commandFail();
		} else if(cmd.equals(MyUnity.RET_IMPORT_VALUE_FORAMT_FAIL)) {
			callback.importValueFormatFail();
		} else if(cmd.equals(MyUnity.RET_IMPORT_VALUE_OVER_RANGE)) {
			callback.importValueOverRange();
		} else if(cmd.equals(MyUnity.RET_REC_MODE_CAN_NOT_DO_SETTING)) {
			callback.SendDialog(false);
			callback.recModeCanNotDoSetting();
			
		} else if(cmd.indexOf(MyUnity.SETTING_KEY) > 0) {
			// 0		1			2		3
			// type	name	value	unit/list
			String[] setting_token = cmd.split(MyUnity.SETTING_KEY);
			
			// Layout is type##name##value##list#unit; for example "BAR##Volume##5##10#dB" stores
			// type BAR, name Volume, value 5, value_token 10 and unit dB. A line holding only type
			// and name stores no value.
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("type", setting_token[0]);
			data.put("name", setting_token[1]);
			if(setting_token.length >= 3) {
				data.put("value", setting_token[2]);
			}
			if(setting_token.length >= 4) {
				String[] setting_token2 = setting_token[3].split("#");
				data.put("value_token", setting_token2[0]);
				data.put("unit", (setting_token2.length >= 2)?setting_token2[1]:"");
			}
			setting_data.add(data);
			
			// After the first device row, an app-version row is added, so it always sits at index
			// 1 of the list.
			if(setting_data.size() == 1) {
				Map<String, Object> data_appVer = new HashMap<String, Object>();
				data_appVer.put("type", MyUnity.SETTING_STR);
				data_appVer.put("name", "APP Version");
				data_appVer.put("value", my.versionName);
				setting_data.add(data_appVer);
			}
			
			// The Default button entry is what moves the client into MODE_SETTING and closes the
			// dialog opened by sendDynSettingStart.
			if(setting_token[0].equals(MyUnity.SETTING_BUTTON) && setting_token[1].equals(MyUnity.SETTING_Default)) {
				callback.changeMode(my.currentMode, MyUnity.MODE_SETTING);
				my.currentMode = MyUnity.MODE_SETTING;
				callback.SendDialog(false);
			}
		}
	}
	
	/**
	 * Handles the first mode reported after connecting. Ready, preview and playback become a
	 * request for playback when the previous mode was MODE_REFRESH_PLAYBACK, or for preview
	 * otherwise. REC is accepted at once and starts polling. A setting reply first stops dynamic
	 * setting, then switches the same way.
	 */
	private void watchFirstMode(int mode) {
		my.noNetwork = false;
		switch (mode) {
		case MyUnity.MODE_READY:
		case MyUnity.MODE_PREVIEW:
		case MyUnity.MODE_PLAYBACK:
			if(my.currentMode==MyUnity.MODE_REFRESH_PLAYBACK) {
				sendPlaybackMode();
			} else {
				sendPreviewMode();
			}
			break;
		case MyUnity.MODE_REC:
			callback.changeMode(my.currentMode, MyUnity.MODE_REC);
			my.currentMode = MyUnity.MODE_REC;
			callback.SendDialog(false);
			firstFlag = false;
			getCharger();
			threadCount = 0;
			break;

		case MyUnity.MODE_SETTING:
			sendDynSettingStop();
			if(my.currentMode==MyUnity.MODE_REFRESH_PLAYBACK) {
				sendPlaybackMode();
			} else {
				sendPreviewMode();
			}
			break;
		}
	}
	
	/**
	 * Shows the wait dialog before writing; a later mode reply or SWITCH OK closes it.
	 */
	public void getCurrentMode() {
		callback.SendDialog(true);
		write(MyUnity.CMD_GET_CURRENT_MODE + "\r\n");
	}
	
	public void getCharger() {
		write(MyUnity.CMD_GET_CHARGER + "\r\n");
	}
	
	public void getBattery() {
		write(MyUnity.CMD_GET_BATTERY + "\r\n");
	}
	
	public void getCardFreeSpace() {
		write(MyUnity.CMD_GET_CARD + "\r\n");
	}
	
	/**
	 * The list is cleared even when already in setting mode, but the start command is sent only
	 * outside MODE_SETTING.
	 */
	public void sendDynSettingStart() {
		setting_data.clear();
		if(my.currentMode != MyUnity.MODE_SETTING) {
			callback.SendDialog(true);
			write(MyUnity.CMD_DYN_SETTING_START + "\r\n");
		}
	}
	public void sendDynSettingStop() {
		write(MyUnity.CMD_DYN_SETTING_STOP + "\r\n");
	}
	public void sendSettingOut() {
		write(MyUnity.CMD_SETTING_OUT + "\r\n");
	}
	/**
	 * Does nothing when the mode is already preview; otherwise it records sendMode so the matching
	 * SWITCH OK can apply it.
	 */
	public void sendPreviewMode() {
		if(my.currentMode != MyUnity.MODE_PREVIEW) {
			callback.SendDialog(true);
			sendMode = MyUnity.MODE_PREVIEW;
			write(MyUnity.CMD_RUN_APP + "\r\n");
		}
	}
	public void sendPlaybackMode() {
		if(my.currentMode != MyUnity.MODE_PLAYBACK) {
			callback.SendDialog(true);
			sendMode = MyUnity.MODE_PLAYBACK;
			write(MyUnity.CMD_PLAYBACK_START + "\r\n");
		}
	}
	public void sendRecordMode() {
		if(my.currentMode != MyUnity.MODE_REC) {
			callback.SendDialog(true);
			sendMode = MyUnity.MODE_REC;
			write(MyUnity.CMD_REC_START + "\r\n");
		}
	}
	
	/**
	 * Interrupting wakes the thread from its one-second sleep, so it ends at once through the
	 * InterruptedException instead of at the next flag check.
	 */
	public void stopThread() {
		Thread_f = false;
		if(thread != null) {
			if(thread.isAlive()) {
				thread.interrupt();
			}
		}
	}
	private void createThread() {
		thread = new Thread() {
			public void run() {
				try {
					threadCount = -1;
					while(Thread_f) {
						sleep(1 * 1000);
						
						// Ticks once a second while threadCount is 0 or more. At tick 0 both
						// battery and card are requested; after that battery goes at 30, 60, 90
						// and card space at 60, 120.
						if(threadCount >= 0) {
							if(threadCount%30 == 0) {
								getBattery();
							}
							if(threadCount%60 == 0) {
								getCardFreeSpace();
							}
							threadCount++;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
}
