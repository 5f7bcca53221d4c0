/*
 * Turns MyClient.Callback events into Handler messages so the progress spinner, warning dialogs,
 * toasts, capture-mode label, battery and SD-card gauges and screen switches all run in
 * handleMessage. Callback methods write the dialog text and click listener into shared fields,
 * then post a message carrying an AlertDialogType. The handler shows a dialog only when that type
 * differs from alertDialogType, and the click listener later resets it. Screens register
 * SetPreview, SetPlayback or SetSetting hooks and hand over their indicator views through
 * setFormatObject, setBatteryObject and setSDcardObject; until then the matching messages change
 * nothing.
 */
package com.cytenix.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytenix.A1_LoginActivity;
import com.cytenix.A2_PreviewAndRecordModeActivity;
import com.cytenix.A3_PlaybackModeActivity;
import com.cytenix.A4_SettingModeActivity;
import com.cytenix.MyData;
import com.cytenix.R;

import velbetor.lib.Velbetor_UI;

/**
 * Routes MyClient.Callback events through one Handler so dialogs, toasts and indicator views are
 * touched on the thread that built this object. Modes are MyUnity's MODE_ values, passed through
 * as they arrive from the client.
 */
public class MyClientCallback {
	/**
	 * Preview screen hook: refresh is told which mode to redraw, setRecordStatus follows record
	 * and preview switches, and setRecordStopStatus runs when the card fills.
	 */
	public interface SetPreview {
		public void refresh(int currentMode);
		public void setRecordStatus(boolean flag);
		public void setRecordStopStatus();
	}
	
	/**
	 * Playback screen hook, called only for a MODE_PLAYBACK switch coming from
	 * MODE_REFRESH_PLAYBACK.
	 */
	public interface SetPlayback {
		public void refresh();
	}
	
	/**
	 * Settings screen hook, called only when MODE_SETTING arrives while already in MODE_SETTING.
	 */
	public interface SetSetting {
		public void refreshUI();
	}
	
	/**
	 * alertDialogType holds the kind on screen, with Nothing meaning none, so a second alert of
	 * the same kind is dropped until a click clears it.
	 */
	public enum AlertDialogType {
		Nothing, CardProtected, CardFormatError, CardUnknowError, CardFull, NoCard, PowerOff, SwitchFail, NoNetwork;
	}
	
	private SetPreview setPreview;
	private SetPlayback setPlayback;
	private SetSetting setSetting;
	/**
	 * Only used to derive alertDialogTimeout: 30000 + 10000 = 40000 ms.
	 */
	private int timeout = 30000;
	private MyData my;
	private Context context;
	/**
	 * Compared before each show to suppress duplicates, and set back to Nothing by
	 * DialogOnClickListener.
	 */
	public AlertDialogType alertDialogType = AlertDialogType.Nothing;
	private ProgressDialog sendDialog;
	/**
	 * Written by the callback methods before posting, and read when the show message is handled,
	 * not when it is posted.
	 */
	private DialogInterface.OnClickListener alertDialogClick, alertDialogClick2;
	private String alertDialogText = "";
	/**
	 * 40000 ms: how long the spinner may stay up before sendDialogTimeout fires, and how long a
	 * card alert keeps blocking repeats after its click.
	 */
	private int alertDialogTimeout = timeout+10000;
	private Activity activity;
	private String timeoutString;
	/**
	 * Set by setTimeoutString; switches timeout() from the toast-and-fallback path to a NoNetwork
	 * alert.
	 */
	private boolean A1_Flag = false;
	
	/**
	 * Values of msg.what; each has one case in handleMessage.
	 */
	private final int Handler_Timeout = 0;
	private final int Handler_Connect = 1;
	private final int Handler_battery = 2;
	private final int Handler_card = 3;
	private final int Handler_SendDialog = 4;
	private final int Handler_captureMode = 5;
	private final int Handler_ShowAlertDialog = 6;
	private final int Handler_ShowAlertDialog2 = 7;
	private final int Handler_ChangeMode = 8;
	private final int Handler_batteryCharger = 9;
	private TextView modeData;
	/**
	 * Icons put on format for car, video and still capture modes.
	 */
	private Drawable camera = null, dv = null, car = null;
	private velbetor.lib.Velbetor_UI ui;
	private ImageView bNormal=null, bLow=null, bInner1=null, bCharging=null;
	private Drawable bWhiteInner, bRedInner;
	/**
	 * orig_battery starts at BATTERY_NOTHING, the "hidden" state, so a first reading of -1 leaves
	 * the views gone. bInnerW is read from the drawable later.
	 */
	private int bInnerW=0, orig_battery=MyUnity.BATTERY_NOTHING;
	private ImageView sNormal=null, sLow=null, sInner1=null;
	private Drawable sWhiteInner, sRedInner;
	/**
	 * orig_card starts at CARD_NOTHING, so the first card message redraws unless the card state
	 * is still unknown.
	 */
	private int sInnerH=0, orig_card=MyUnity.CARD_NOTHING;
	private ImageView format;
	
	/**
	 * The spinner is built once here and then only shown or cancelled through Handler_SendDialog
	 * messages.
	 */
	public MyClientCallback(Activity activity, Context context, MyData my) {
		this.activity = activity;
		this.context = context;
		this.my = my;
		ui = my.getVelbetorUI();
		timeoutString = context.getString(R.string.connect_timeout);
		// set sendDialog
		sendDialog = new ProgressDialog(context);
		sendDialog.setCancelable(true);
		sendDialog.setMessage(context.getString(R.string.tarnsmitting));
		sendDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
	
	public void SetPreviewFunc(SetPreview setPreview) {
		this.setPreview = setPreview;
	}
	
	public void SetPlaybackFunc(SetPlayback setPlayback) {
		this.setPlayback = setPlayback;
	}
	
	public void SetSettingFunc(SetSetting setSetting) {
		this.setSetting = setSetting;
	}
	
	/**
	 * Besides replacing the text, marks A1_Flag, so later socket timeouts raise a NoNetwork alert
	 * instead of a toast.
	 */
	public void setTimeoutString(String timeoutString) {
		this.timeoutString = timeoutString;
		A1_Flag = true;
	}
	
	/**
	 * The spinner is hidden first in both branches. Without A1_Flag, a pending refresh is resolved
	 * before the toast: MODE_REFRESH has the preview screen redraw as preview, and
	 * MODE_REFRESH_PLAYBACK posts a change from MODE_NOTHING, which opens the preview activity.
	 */
	public void timeout() {
		handler.sendMessage(Message.obtain(handler, Handler_SendDialog, 0, 0));
		if (A1_Flag) {
			my.noNetwork = true;
			alertDialogText = timeoutString;
			alertDialogClick = new DialogOnClickListener(AlertDialogType.NoNetwork);
			handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.NoNetwork));
		}
		else {
			if (my.currentMode == MyUnity.MODE_REFRESH) {
				if (setPreview != null)
					setPreview.refresh(MyUnity.MODE_PREVIEW);
			}
			else if (my.currentMode == MyUnity.MODE_REFRESH_PLAYBACK) {
				callback.changeMode(MyUnity.MODE_NOTHING, MyUnity.MODE_PREVIEW);
			}
			handler.sendEmptyMessage(Handler_Timeout);
		}
	}
	
	/**
	 * Queues the current capture mode so the new views are drawn at once.
	 */
	public void setFormatObject(ImageView format, TextView modeData, Drawable camera, Drawable dv, Drawable car) {
		this.format = format;
		this.modeData = modeData;
		this.camera = camera;
		this.dv = dv;
		this.car = car;
		// init
		handler.sendMessage(Message.obtain(handler, Handler_captureMode, my.captureMode));
	}
	
	/**
	 * orig_battery is reset so the queued level is drawn even when it equals the last one. All
	 * four views start gone and the queued message reveals the right ones. bInnerW is the fill
	 * image's natural width, later scaled by percent.
	 */
	public void setBatteryObject(android.widget.FrameLayout battery) {
		orig_battery = MyUnity.BATTERY_NOTHING;
		// createView
		bInner1 = ui.createImageView(battery, 2, R.drawable.battery_inner, 0,
				0, 0, 0, Gravity.LEFT | Gravity.CENTER_VERTICAL, 14, 0, 0, 0, null);
		bNormal = ui.createImageView(battery, 0, R.drawable.battery_box, 0,
				0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
		bLow = ui.createImageView(battery, 0, R.drawable.battery_low, 0,
				0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
		bCharging = ui.createImageView(battery, 0, R.drawable.battery_charging,
				0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
		bWhiteInner = ui.readBitmapDrawableForWR(R.drawable.battery_inner);
		bRedInner = ui.readBitmapDrawableForWR(R.drawable.battery_inner_low);
		bInnerW = ui.getImageWH(R.drawable.battery_inner, false).outWidth;
		// init
		bNormal.setVisibility(View.GONE);
		bLow.setVisibility(View.GONE);
		bInner1.setVisibility(View.GONE);
		bCharging.setVisibility(View.GONE);
		handler.sendMessage(Message.obtain(handler, Handler_battery, my.battery, -1));
	}
	
	/**
	 * Same scheme as the battery, but the fill is scaled by height, taken from sInnerH, and there
	 * is no charging image.
	 */
	public void setSDcardObject(android.widget.FrameLayout sdCard) {
		orig_card = MyUnity.CARD_NOTHING;
		// createView
		sInner1 = ui.createImageView(sdCard, 0, R.drawable.sdcard_inner, 0,
				0, 0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 35, null);
		sNormal = ui.createImageView(sdCard, 0, R.drawable.sdcard_box, 0,
				0, 0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, null);
		sLow = ui.createImageView(sdCard, 0, R.drawable.sdcard_low, 0,
				0, 0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, null);
		sWhiteInner = ui.readBitmapDrawableForWR(R.drawable.sdcard_inner);
		sRedInner = ui.readBitmapDrawableForWR(R.drawable.sdcard_inner_low);
		sInnerH = ui.getImageWH(R.drawable.sdcard_inner, false).outHeight;
		// init
		sNormal.setVisibility(View.GONE);
		sLow.setVisibility(View.GONE);
		sInner1.setVisibility(View.GONE);
		handler.sendMessage(Message.obtain(handler, Handler_card, my.cardFreeSpace, -1));
	}
	
	/**
	 * Bound to the looper of the thread that builds this object; str holds the capture-mode text
	 * between uses.
	 */
	private Handler handler = new Handler() {
		String str = "";
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Timeout:
				Toast.makeText(context, timeoutString, Toast.LENGTH_SHORT).show();
				break;
			case Handler_Connect:
				setViewDisabled(activity.findViewById(R.id.mainlayout), true);
				break;
			case Handler_battery:
				// Nothing is drawn before setBatteryObject has created the views.
				if (bLow != null) {
					// While charging only the charging icon shows, and orig_battery is left as it
					// was.
					if (my.batteryCharger) {
						bNormal.setVisibility(View.GONE);
						bLow.setVisibility(View.GONE);
						bInner1.setVisibility(View.GONE);
						bCharging.setVisibility(View.VISIBLE);
					}
					else {
						// A level equal to the last one drawn needs no work.
						if (orig_battery != msg.arg1) {
							orig_battery = msg.arg1;
							if (msg.arg1 >= 0) {
								// 0 to 5 percent shows as low: red fill inside the low frame.
								if (msg.arg1 <= 5) {
									bLow.setVisibility(View.VISIBLE);
									bNormal.setVisibility(View.GONE);
									bInner1.setBackgroundDrawable(bRedInner);
								}
								else {
									bLow.setVisibility(View.GONE);
									bNormal.setVisibility(View.VISIBLE);
									bInner1.setBackgroundDrawable(bWhiteInner);
								}
								// Fill width scales with percent, multiplied before dividing: with
								// bInnerW 120 and level 42, the width is 120*42/100 = 50.
								ui.reSetUiPosition(bInner1, bInnerW*msg.arg1/100, 0, 32, 0, 0, 0, 0, 0);
								bInner1.setVisibility(View.VISIBLE);
								bCharging.setVisibility(View.GONE);
							}
							else {
								bLow.setVisibility(View.GONE);
								bNormal.setVisibility(View.GONE);
								bInner1.setVisibility(View.GONE);
								bCharging.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case Handler_card:
				// Needs setSDcardObject first, and an unchanged value is skipped.
				if (sLow != null && orig_card != msg.arg1) {
					orig_card = msg.arg1;
					if (msg.arg1 >= 0) {
						sInner1.setVisibility(View.VISIBLE);
						// 0 to 2 percent free counts as low.
						if (msg.arg1 <= 2) {
							sLow.setVisibility(View.VISIBLE);
							sNormal.setVisibility(View.GONE);
							sInner1.setBackgroundDrawable(sRedInner);
						}
						else {
							sLow.setVisibility(View.GONE);
							sNormal.setVisibility(View.VISIBLE);
							sInner1.setBackgroundDrawable(sWhiteInner);
						}
						// Fill height scales with free percent, for example sInnerH 80 and 50
						// percent gives 80*50/100 = 40.
						ui.reSetUiPosition(sInner1, 0, sInnerH*msg.arg1/100, 64, 0, 0, 0, 0, 0);
					}
					else {
						sLow.setVisibility(View.GONE);
						sNormal.setVisibility(View.GONE);
						sInner1.setVisibility(View.GONE);
					}
				}
				break;
			// arg1 of 1 shows the spinner and restarts the 40000 ms watchdog; any other value
			// hides it and cancels the watchdog.
			case Handler_SendDialog:
				if (msg.arg1 == 1) {
					if (!sendDialog.isShowing())
						sendDialog.show();
					// Removing first keeps a single pending timeout, so each repeated show request
					// pushes the deadline back.
					this.removeCallbacks(sendDialogTimeout);
					this.postDelayed(sendDialogTimeout, alertDialogTimeout);
				}
				else {
					if (sendDialog.isShowing()) {
						sendDialog.cancel();
					}
					this.removeCallbacks(sendDialogTimeout);
				}
				break;
			// Text starting with "Car " gets the car icon, otherwise any "p" picks the video icon,
			// else the camera icon; for example "1080p" gives dv. Empty text hides both views.
			case Handler_captureMode:
				if (format != null && modeData != null) {
					str = (String) msg.obj;
					if (str.length() > 0) {
						if (str.startsWith("Car ")) {
							format.setBackgroundDrawable(car);
						}
						else if (str.contains("p")) {
							format.setBackgroundDrawable(dv);
						}
						else {
							format.setBackgroundDrawable(camera);
						}
						modeData.setText(str);
						format.setVisibility(View.VISIBLE);
						modeData.setVisibility(View.VISIBLE);
					}
					else {
						format.setVisibility(View.GONE);
						modeData.setVisibility(View.GONE);
					}
				}
				break;
			case Handler_ShowAlertDialog:
				// The type is stored only after showing, so the same kind stays blocked until its
				// listener clears it.
				if (alertDialogType != (AlertDialogType)msg.obj) {
					new AlertDialog.Builder(context).setTitle(context.getString(R.string.warning)).setMessage(alertDialogText)
					.setNeutralButton(context.getString(R.string.ok), alertDialogClick).show();
					alertDialogType = (AlertDialogType)msg.obj;
				}
				break;
			case Handler_ShowAlertDialog2:
				// Two-button variant: alertDialogClick drives OK and alertDialogClick2 drives
				// cancel.
				if (alertDialogType != (AlertDialogType)msg.obj) {
					new AlertDialog.Builder(context).setTitle(context.getString(R.string.warning)).setMessage(alertDialogText)
					.setPositiveButton(context.getString(R.string.ok), alertDialogClick)
					.setNegativeButton(context.getString(R.string.cancel), alertDialogClick2)
					.show();
					alertDialogType = (AlertDialogType)msg.obj;
				}
				break;
			case Handler_ChangeMode:
				// MODE_REC and MODE_PREVIEW update the open preview screen in place when coming from
				// MODE_REFRESH, or from the other record state. Any other origin opens the preview
				// activity.
				int beforeMode = msg.arg1;
				int afterMode = msg.arg2;
				System.out.println("changeMode beforeMode = "+beforeMode + ", afterMode = " + afterMode);
				switch (afterMode) {
				case MyUnity.MODE_REC:
					if (beforeMode == MyUnity.MODE_REFRESH) {
						if (setPreview != null)
							setPreview.refresh(MyUnity.MODE_REC);
					}
					else if (beforeMode != MyUnity.MODE_PREVIEW) {
						MyUnity.changeUi(activity, context, A2_PreviewAndRecordModeActivity.class,
								my.socket.firstFlag?MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT:MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
					}
					else {
						if (setPreview != null)
							setPreview.setRecordStatus(true);
					}
					break;
				case MyUnity.MODE_PREVIEW:
					if (beforeMode == MyUnity.MODE_REFRESH) {
						if (setPreview != null)
							setPreview.refresh(MyUnity.MODE_PREVIEW);
					}
					else if (beforeMode != MyUnity.MODE_REC) {
						MyUnity.changeUi(activity, context, A2_PreviewAndRecordModeActivity.class,
								my.socket.firstFlag?MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT:MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
					}
					else {
						if (setPreview != null)
							setPreview.setRecordStatus(false);
					}
					break;
				// Coming from MODE_REFRESH_PLAYBACK refreshes playback in place. Otherwise playback
				// opens, sliding back only when leaving settings.
				case MyUnity.MODE_PLAYBACK:
					if (beforeMode != MyUnity.MODE_REFRESH_PLAYBACK) {
						MyUnity.changeUi(activity, context, A3_PlaybackModeActivity.class,
								beforeMode == MyUnity.MODE_SETTING?MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK:MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT);
					}
					else {
						if (setPlayback != null)
							setPlayback.refresh();
					}
					break;
				case MyUnity.MODE_SETTING:
					if (beforeMode != MyUnity.MODE_SETTING) {
						MyUnity.changeUi(activity, context, A4_SettingModeActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT);
					}
					else {
						if (setSetting != null)
							setSetting.refreshUI();
					}
					break;
				}
				break;
			case Handler_batteryCharger:
				if (bLow != null) {
					// obj carries the Boolean posted by batteryCharger.
					if ((Boolean) msg.obj) {
						bNormal.setVisibility(View.GONE);
						bLow.setVisibility(View.GONE);
						bInner1.setVisibility(View.GONE);
						bCharging.setVisibility(View.VISIBLE);
					}
					else {
						bCharging.setVisibility(View.GONE);
						// Charging ended, so the stored level is re-queued. sendMessage from
						// inside the handler runs later, not inline. The views are hidden now, so
						// the level is drawn again even when it equals the last one drawn.
						orig_battery = MyUnity.BATTERY_NOTHING;
						sendMessage(Message.obtain(this, Handler_battery, my.battery, 0));
					}
				}
				break;
			}
		}
		
		/**
		 * Recursively sets the enabled state of all child views
		 * @param view the root view
		 */
		private void setViewDisabled(View view, boolean enabled) {
			// Only descendants change; the root view passed in keeps its own state.
			if (view != null) {
				if ((view instanceof ViewGroup)) {
					for (int i=0; i<((ViewGroup) view).getChildCount(); i++) {
						View child = ((ViewGroup) view).getChildAt(i);
						if (child != null) {
							child.setEnabled(enabled);
							setViewDisabled(child, enabled);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Fires when the spinner has stayed up for alertDialogTimeout. MODE_REFRESH_PLAYBACK and
	 * MODE_PLAYBACK fall back to preview. Other modes raise a SwitchFail alert whose button only
	 * reconnects when currentMode is MODE_NOTHING.
	 */
	private Runnable sendDialogTimeout = new Runnable() {
		@Override
		public void run() {
			// Hides the spinner before deciding how to recover.
			handler.sendMessage(Message.obtain(handler, Handler_SendDialog, 0, 0));
			if (my.currentMode == MyUnity.MODE_REFRESH_PLAYBACK || my.currentMode == MyUnity.MODE_PLAYBACK) {
				handler.sendEmptyMessage(Handler_Timeout);
				my.noNetwork = true;
				callback.changeMode(MyUnity.MODE_NOTHING, MyUnity.MODE_PREVIEW);
			}
			else {
				alertDialogText = context.getString(R.string.connect_timeout);
				// The listener type and the shown type differ outside MODE_NOTHING: the alert is
				// recorded as SwitchFail, so repeats are dropped, while clicking OK only clears
				// the type.
				alertDialogClick = new DialogOnClickListener(my.currentMode==MyUnity.MODE_NOTHING?AlertDialogType.SwitchFail:AlertDialogType.Nothing);
				handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.SwitchFail));
			}
		}
	};
	
	/**
	 * Each alert gets its own listener fixed to one type, so the click acts on the alert that was
	 * shown even after alertDialogClick has been replaced.
	 */
	class DialogOnClickListener implements DialogInterface.OnClickListener {
		AlertDialogType type;
		DialogOnClickListener(AlertDialogType type) {
			this.type = type;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (type) {
			case Nothing:
				alertDialogType = AlertDialogType.Nothing;
				break;
			// Card errors send the camera back to preview, but alertDialogType keeps this type for
			// 40000 ms so repeats stay suppressed; the delayed reset is skipped if a different
			// alert has taken over.
			case CardFull:
			case CardProtected:
			case CardFormatError:
			case CardUnknowError:
				my.currentMode = MyUnity.MODE_NOTHING;
				my.socket.sendPreviewMode();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (alertDialogType == type)
							alertDialogType = AlertDialogType.Nothing;
					}
				}, alertDialogTimeout);
				break;
			// Ends the session: stops the socket thread, closes the socket and returns to the
			// login screen.
			case NoCard:
			case PowerOff:
				alertDialogType = AlertDialogType.Nothing;
				my.currentMode = MyUnity.MODE_NOTHING;
				my.socket.stopThread();
				my.socket.close();
				MyUnity.changeUi(activity, context, A1_LoginActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
				break;
			// Reconnects: close, block the calling thread for 200 ms, then open again.
			case SwitchFail:
				alertDialogType = AlertDialogType.Nothing;
				my.currentMode = MyUnity.MODE_NOTHING;
				my.socket.close();
				SystemClock.sleep(200);
				my.socket.open(context);
				break;
			// A before value of -1 matches no mode, so changeMode opens the preview activity.
			case NoNetwork:
				alertDialogType = AlertDialogType.Nothing;
				callback.changeMode(-1, MyUnity.MODE_PREVIEW);
				break;
			}
		}
	}
	
	/**
	 * Handed to MyClient. Except cardFull's preview hook, each method only sets dialog fields and
	 * posts a message, leaving view work to handler.
	 */
	public MyClient.Callback callback = new MyClient.Callback() {
		
		@Override
		public void socketTimeout() {
			MyClientCallback.this.timeout();
		}
		
		// This event and the next two have empty bodies and are ignored.
		@Override
		public void importValueFormatFail() {
		}
		
		@Override
		public void importValueOverRange() {
		}
		
		@Override
		public void commandFail() {
		}
		
		@Override
		public void SendDialog(boolean isShow) {
			// Maps the flag onto arg1 as 1 or 0 for the Handler_SendDialog case.
			handler.sendMessage(Message.obtain(handler, Handler_SendDialog, isShow?1:0, 0));
		}
		
		@Override
		public void changeMode(int before, int after) {
			handler.sendMessage(Message.obtain(handler, Handler_ChangeMode, before, after));
		}
		
		@Override
		public void cardFreeSpace(int freeSpace) {
			handler.sendMessage(Message.obtain(handler, Handler_card, freeSpace, -1));
		}
		
		@Override
		public void cardFull() {
			// Runs the preview hook right away on the caller's thread, not through handler, then
			// queues the alert.
			if (setPreview != null)
				setPreview.setRecordStopStatus();
			alertDialogText = "CARD FULL";
			alertDialogClick = new DialogOnClickListener(AlertDialogType.CardFull);
			handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.CardFull));
		}
		
		@Override
		public void cardProtected() {
			alertDialogText = "CARD PROTECTED";
			alertDialogClick = new DialogOnClickListener(AlertDialogType.CardProtected);
			handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.CardProtected));
		}
		
		@Override
		public void captureMode(String text) {
			handler.sendMessage(Message.obtain(handler, Handler_captureMode, text));
		}
		
		@Override
		public void cardUnknownError(int errno) {
			// errno is appended to the dialog text only; every unknown error shares one type, so a
			// second one is dropped while the first is open.
			alertDialogText = "CARD UNKNOW ERROR = " + errno;
			alertDialogClick = new DialogOnClickListener(AlertDialogType.CardUnknowError);
			handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.CardUnknowError));
		}

		@Override
		public void powerOff() {
			alertDialogText = context.getString(R.string.power_off);
			alertDialogClick = new DialogOnClickListener(AlertDialogType.PowerOff);
			handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.PowerOff));
		}
		
		@Override
		public void recModeCanNotDoSetting() {
		}
		
		@Override
		public void cardNotExist(int errno) {
			alertDialogText = "NO CARD = " + errno;
			alertDialogClick = new DialogOnClickListener(AlertDialogType.NoCard);
			handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.NoCard));
		}
		
		@Override
		public void cardFormatError(int errno) {
			alertDialogText = "CARD FORMAT ERROR = " + errno;
			alertDialogClick = new DialogOnClickListener(AlertDialogType.CardFormatError);
			handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.CardFormatError));
		}
		
		@Override
		public void battery(int value) {
			// value is a percent: 0 to 5 shows low, negative hides the gauge.
			handler.sendMessage(Message.obtain(handler, Handler_battery, value, -1));
		}
		
		@Override
		public void batteryCharger(boolean isCharging) {
			// arg1 and arg2 are unused here; the flag is boxed into obj and unboxed in the
			// handler.
			handler.sendMessage(Message.obtain(handler, Handler_batteryCharger, -1, -1, isCharging));
		}
	};
}
