/*
 * Runs the camera's live preview and recording screen. onCreate builds a top, middle and bottom
 * band, puts an MJPEG view in the middle, and registers the buttons. It replaces the socket
 * callback so that server replies come to this screen. The SetPreview hooks only set isRecord and
 * post message codes, and handler then does all view changes. Message 0 switches between the
 * recording display, where the stream is stopped and a timer thread shows elapsed time, and the
 * live preview, where the stream is attached again. An accelerometer listener rotates the preview
 * and moves the refresh area. If my.socket is null, onCreate goes back to login and builds
 * nothing, so the lifecycle methods check fields for null.
 */
package com.cytenix;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytenix.mjpeg.MjpegInputStream;
import com.cytenix.mjpeg.MjpegView;
import com.cytenix.tool.MyClientCallback;
import com.cytenix.tool.MyUnity;

import velbetor.lib.Velbetor_UI;

public class A2_PreviewAndRecordModeActivity extends KeyEventActivity
{
	private FrameLayout mainLayout, topLayout, middleLayout, bottomLayout;
	private FrameLayout spaceLayout,batteryLayout;
	private boolean isRecord = false;
	private Thread recTimeThread;
	private SensorManager sm;
	private SensorEventListener sensorListener;
	private TextView tv_recordTime;
	private ImageView iv_record_text,iv_refresh,iv_record,iv_setting,iv_status;
	private TextView tv_status2;
	private int topLayoutHeight=195;
	private int middleLayoutHeight = 1233;
	private int bottomLayoutHeight=460;
	private String recordText;
	private MyClientCallback myClientCallback;
	private Drawable camera = null;
	private Drawable dv = null;
	private Drawable car = null;
	/**
	 * orig_degrees and orig_top hold the last rotation and preview top that were applied. The
	 * value -1 means nothing has been applied yet, so the next sensor event always relayouts.
	 */
	private int orig_degrees = -1;
	private int orig_top = -1;
	private MjpegView mv = null;
	private static int[] statusIcon = {R.drawable.function_camera,R.drawable.function_dv};
	private FrameLayout fl_refresh;
	private boolean isPause = false;
	private int defaultRotation;
	private static int mjpegInitX = 0;
	private static int mjpegInitY = 0;
	/**
	 * param is never used in the code shown.
	 */
	FrameLayout.LayoutParams param;

	/**
	 * Handler object to update the UI.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// The message codes are 0 (rebuild preview or recording view), 1 (timer tick), 2
			// (recording stopped) and 3 (full UI refresh). Every branch runs on the handler's
			// thread, so views are only touched here.
			switch(msg.what)
			{
			case 0:	// set mjpeg

				// The refresh area is put back at the top-right corner each time. The sensor
				// listener may later move it to follow the device's rotation.
				ui.reSetUiPosition(fl_refresh, 0, 
						0, 
						13, 
						Gravity.TOP|Gravity.RIGHT,
						0, (int)(50 * ui.scaleH),0,0);

				if(isRecord) { 
					iv_record_text.setVisibility(View.VISIBLE);
					iv_refresh.setVisibility(View.VISIBLE);
					tv_recordTime.setVisibility(View.VISIBLE);
					mv.stopPlayback();
					// In recording mode the stream is stopped and the preview view is removed from
					// the middle band, leaving the record box and the timer.
					middleLayout.removeView(mv);
					createRecTimeThread(true);
				} else {

					tv_recordTime.setVisibility(View.GONE); 
					// The view is removed before it is added again below. Adding a view that still
					// has a parent throws IllegalStateException, so this makes repeated message-0
					// calls safe.
					middleLayout.removeView(mv);
					if (!my.noNetwork) {
						iv_record_text.setVisibility(View.GONE);
						iv_refresh.setVisibility(View.GONE);
						iv_status.setVisibility(View.VISIBLE);
						tv_status2.setVisibility(View.VISIBLE);

						mv.setSource(MjpegInputStream
								.read(my.mJpegUrl));
						ui.ViewAddToFrameLayout(middleLayout , mv , 
								Gravity.NO_GRAVITY, Gravity.NO_GRAVITY,0,0,
								Gravity.TOP,0,0,0,0,Velbetor_UI.defaultWH.DEFAULT_FPW_FPH);
						// Resetting orig_degrees to -1 makes the next accelerometer event reapply
						// the rotation and the refresh position to the newly added view.
						orig_degrees = -1;
					} else {
						iv_status.setVisibility(View.GONE);
						tv_status2.setVisibility(View.GONE); 
					}
				}
				break;

			case 1: // update REC time
				// A tick posted just before recording stopped can still be queued. This check
				// keeps it from overwriting the "recording stopped" text.
				if(isRecord)
					tv_recordTime.setText(recordText);
				break;

			case 2: // update REC end time
				// recStartTime is cleared so the next recording's timer starts from its own start
				// instead of continuing the old one.
				my.recStartTime = 0;
				my.restorePref(context);
				tv_recordTime.setText(context.getString(R.string.recording_stopped));
				break;
			case 3:	// refresh UI
				changeUI();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("A2 oncreate");
		Velbetor_UI.setFullScreen(this,1);
		setContentView(R.layout.main);

		// make sure socket live.
		if(my.socket == null) {
			MyUnity.changeUi(activity, context, A1_LoginActivity.class, 
					MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
			// With no live socket the UI below is never built, and every field stays null.
			my.currentMode = MyUnity.MODE_NOTHING;
		} else {
			// init photo UI
			if(camera==null) camera = ui.readBitmapDrawableForWR(R.drawable.function_camera);
			if(dv==null) dv = ui.readBitmapDrawableForWR(R.drawable.function_dv);
			if(car==null) car = ui.readBitmapDrawableForWR(R.drawable.function_car);
			defaultRotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
			mainLayout = ui.getFrameLayoutFromID(R.id.mainlayout, R.drawable.record_bg);
			topLayout = ui.createFrameLayout(
					mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, topLayoutHeight, Gravity.TOP, 0, 0,0,0);
			middleLayout = ui.createFrameLayout( mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, 
					middleLayoutHeight, Gravity.TOP, 0,topLayoutHeight, 0,  0);
			bottomLayout = ui.createFrameLayout( mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, 
					bottomLayoutHeight, Gravity.BOTTOM, 0, 0, 0,  0);

			ui.createTextView( topLayout, 0, 
					getString(R.string.product_name), 80, 
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Color.WHITE, Gravity.CENTER, Gravity.CENTER, 0, 0 ,0,0);

			mv = new MjpegView(this);
			mv.setDisplayInit(mjpegInitX, mjpegInitY, 
					ui.screenWidth, (int)(middleLayoutHeight * ui.scaleH));
			mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
			Bitmap bm = ui.readBitmapForWR(R.drawable.preview);
			// Width and height are both multiplied by scaleW, so the refresh icon keeps its aspect
			// ratio.
			bm = Bitmap.createScaledBitmap(bm,
					(int)(bm.getWidth() * ui.scaleW),
					(int)(bm.getHeight() * ui.scaleW),true);
			mv.setRefreshBitmap(bm,(int)(120*ui.scaleH));
			// When the stream times out, the same reconnect steps as the refresh tap run.
			// SystemClock.sleep blocks the calling thread for 200 ms between the close and the
			// reopen.
			mv.setTimeoutInterface(new MjpegView.TimeoutInterface() {
				@Override
				public void timeout() {
					myClientCallback.callback.SendDialog(true);
					my.currentMode = MyUnity.MODE_REFRESH;
					mv.stopPlayback();
					my.socket.close();
					SystemClock.sleep(200);
					my.socket.open(context);
				}
			});

			iv_record_text=ui.createImageView(middleLayout, 0, R.drawable.record_box, 
					0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0 , null);

			BitmapFactory.Options opts = ui.getImageWH(R.drawable.preview,false);				
			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					myClientCallback.callback.SendDialog(true);
					my.currentMode = MyUnity.MODE_REFRESH;
					mv.stopPlayback();
					my.socket.close();
					SystemClock.sleep(200);
					my.socket.open(context);
				}
			};

			// The refresh frame is 150 larger in each direction than the preview icon's image
			// size, which gives a larger touch target. It shares its listener with the icon.
			fl_refresh = ui.createFrameLayout(
					middleLayout, 0, opts.outWidth+150, opts.outHeight+150, Gravity.TOP|Gravity.RIGHT, 0, 0,0,0);
			fl_refresh.setOnClickListener(onClickListener);
			iv_refresh = ui.createImageView(middleLayout, 1, R.drawable.preview, 0, 0, 0, 0, 
					Gravity.TOP|Gravity.RIGHT, 0, 119, 20, 0 , onClickListener);

			opts = ui.getImageWH(R.drawable.record_rec1,false);				
			ui.createImageView( bottomLayout, 0, R.drawable.record_switch1, 
					R.drawable.record_switch2, 0, 0, 1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 
					-(opts.outWidth+100), 60, 0, 0 , new View.OnClickListener() {

						public void onClick(View v) {
							// Without a network, the screen goes straight to the playback
							// activity. With a network, it asks the camera to switch, and the
							// actual screen change is left to the socket callback.
							if (my.noNetwork) {
								MyUnity.changeUi(activity, context, A3_PlaybackModeActivity.class, 
										MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT);
								my.currentMode = MyUnity.MODE_PLAYBACK;
							} else {
								if(!isRecord){
									my.socket.sendPlaybackMode();
								} else {
									new AlertDialog.Builder(context)
									.setTitle(context.getString(R.string.warning))
									.setMessage(context.getString(R.string.pls_stop_record))
									.setNeutralButton(context.getString(R.string.ok),	null).show();
								}
							}
						}
					});

			iv_record = ui.createImageView( bottomLayout, 0, R.drawable.record_rec1, 
					R.drawable.record_rec2 , 0, 0, 1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 
					0, 20, 0, 0 , new View.OnClickListener() {

						public void onClick(View v) {
							if(isRecord) {
								// isRecord is cleared first, so the timer thread's loop ends on
								// its next check. Message 2 is then posted to show the stopped
								// text.
								isRecord = false;
								my.socket.sendPreviewMode();
								createRecTimeThread(false);
							} else {
								// Clearing mRun stops the MJPEG loop, and recStartTime is zeroed
								// so the timer begins at 00:00:00. isRecord is not set here; it
								// becomes true only when setRecordStatus reports that recording
								// has started.
								mv.mRun=false;
								my.socket.sendRecordMode();
								my.recStartTime=0;
							}
						}
					});

			iv_setting = ui.createImageView( bottomLayout, 0, R.drawable.record_set1, 
					R.drawable.record_set2 , 0, 0, 1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 
					0, 60, -(opts.outWidth+100), 0 , new View.OnClickListener() {

						public void onClick(View v) {
							// Settings cannot be opened while recording; a warning dialog is shown
							// instead.
							if(!isRecord){
								my.socket.sendDynSettingStart();
							} else {
								new AlertDialog.Builder(context)
								.setTitle(context.getString(R.string.warning))
								.setMessage(context.getString(R.string.pls_stop_record))
								.setNeutralButton(context.getString(R.string.ok),	null).show();
							}
						}
					});

			iv_status=	ui.createImageView(bottomLayout, 0, statusIcon[0], 0, 0, 0, 0,
					Gravity.LEFT| Gravity.BOTTOM, 120, 0, 0, 50 ,null);
			tv_status2 = ui.createTextView( bottomLayout, 0, "", 50, 
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Color.WHITE, Gravity.CENTER, Gravity.CENTER, 0, 0 ,0,0);

			tv_recordTime= ui.createTextView( bottomLayout, 0, 
					"00:00:00", 60, 
					320, ViewGroup.LayoutParams.WRAP_CONTENT,
					Color.RED, Gravity.CENTER, 
					Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM,0, 0, 0,50);


			opts = ui.getImageWH(R.drawable.battery_box,false);	
			batteryLayout = ui.createFrameLayout( bottomLayout, 0, 
					opts.outWidth, opts.outHeight, 
					Gravity.BOTTOM|Gravity.RIGHT, 0,0,20,50);

			opts = ui.getImageWH(R.drawable.sdcard_box, false);
			spaceLayout = ui.createFrameLayout( bottomLayout, 0,
					opts.outWidth, opts.outHeight,
					Gravity.BOTTOM|Gravity.RIGHT, 0,0,150, 50);

			ui.relativeView(iv_status, tv_status2, 0, 0,20,0);
			ui.relativeView(spaceLayout, batteryLayout, 55,0, 0,0);

			// The format icon and its text stay hidden until message 0 runs in live preview with a
			// network.
			iv_status.setVisibility(View.GONE);
			tv_status2.setVisibility(View.GONE); 
			// MODE_REC means recording, and refresh() below uses the same rule.
			isRecord = my.currentMode == MyUnity.MODE_REC;
			
			myClientCallback = new MyClientCallback(this,this,my);
			// These hooks change isRecord and post messages, and leave all view work to handler.
			myClientCallback.SetPreviewFunc(new MyClientCallback.SetPreview() {    			
				@Override
				public void setRecordStatus(boolean isStart) {
					isRecord = isStart;
					handler.sendEmptyMessage(0);
				}

				@Override
				public void setRecordStopStatus() {
					handler.sendEmptyMessage(2);
					
				}

				@Override
				public void refresh(int mode) {
					isRecord = mode == MyUnity.MODE_REC;
					handler.sendEmptyMessage(3);
				}        			
			});

			myClientCallback.setFormatObject(iv_status, tv_status2, 
					camera, dv, car);
			myClientCallback.setBatteryObject(batteryLayout);
			myClientCallback.setSDcardObject(spaceLayout);
			// Replacing the callback installed by the login screen sends socket events to this
			// screen's objects.
			my.socket.setCallback(myClientCallback.callback);
			changeUI();
			createSensor();
		}
	}

	private void changeUI() {
		// With no network, the record and settings buttons are disabled and show their second
		// images, and battery, SD card and timer are hidden. Otherwise the normal images and the
		// status boxes come back.
		if(my.noNetwork) {
			iv_record_text.setBackgroundDrawable(ui.readBitmapDrawableForWR(
					R.drawable.record_nocam));
			iv_record_text.setVisibility(View.VISIBLE);			
			iv_refresh.setVisibility(View.VISIBLE);

			iv_record.setEnabled(false);
			iv_record.setBackgroundDrawable(ui.readBitmapDrawableForWR(
					R.drawable.record_rec2));
			iv_setting.setEnabled(false);
			iv_setting.setBackgroundDrawable(ui.readBitmapDrawableForWR(
					R.drawable.record_set2));
			batteryLayout.setVisibility(View.GONE);
			spaceLayout.setVisibility(View.GONE);
			tv_recordTime.setVisibility(View.GONE);
		} else {
			iv_record_text.setBackgroundDrawable(ui.readBitmapDrawableForWR(
					R.drawable.record_box));
			iv_record_text.setVisibility(isRecord ? View.VISIBLE : View.GONE);
			iv_record.setEnabled(true);
			iv_record.setBackgroundDrawable(ui.readBitmapDrawableForWR(
					R.drawable.record_rec1));
			iv_setting.setEnabled(true);
			iv_setting.setBackgroundDrawable(ui.readBitmapDrawableForWR(
					R.drawable.record_set1));
			batteryLayout.setVisibility(View.VISIBLE);
			spaceLayout.setVisibility(View.VISIBLE);
		}
		// The method always ends by posting message 0, so the preview or recording view is rebuilt
		// to match the current state.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Create a sensor object to monitor the accelerometer and rotate the
	 * preview and the refresh button to the device orientation.
	 */
	private void createSensor() {
		// A default rotation of 0 is treated as a phone, and the X axis decides the angle. Any
		// other rotation uses the Y axis.
		final boolean isPhone = defaultRotation==0;
		sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sm.registerListener(sensorListener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (Sensor.TYPE_ACCELEROMETER == event.sensor.getType()) {
					float[] values = event.values;
					float ax = values[0];
					float ay = values[1];
					int degrees = 0;
					if(isPhone) {
						// Values between -4 and 4 form a dead zone that maps to 0. For example, ax
						// = -6 gives 270, ax = 5 gives 90, and ax = 2 gives 0.
						if(ax < -4)
							degrees = 270;
						else if(ax > 4)
							degrees = 90;
						else
							degrees = 0;
					} else {
						// For example, ay = 7 gives 90, ay = -7 gives 270, and |ay| <= 4 gives 0.
						if(Math.abs(ay) > 4) {
							if(ay > 0)
								degrees = 90;
							else
								degrees = 270;
						} else
							degrees = 0;
					}

					// Nothing is redone unless the angle or the preview's top offset changed,
					// which avoids a relayout on every sensor event.
					if(orig_degrees != degrees || orig_top != mv.top)	{
						orig_degrees = degrees;
						orig_top= mv.top;
						mv.setRotation(degrees);
						// The refresh area moves only in live preview with a network, and only
						// once the preview has a known top offset (0 or more).
						if(isRecord==false &&
								my.noNetwork==false 
								&& orig_top >= 0){
							FrameLayout.LayoutParams params=
									(FrameLayout.LayoutParams) fl_refresh.getLayoutParams();
							FrameLayout.LayoutParams params_new = new FrameLayout.LayoutParams(
									params.width,
									params.height);

							// degrees is only ever 0, 90 or 270, so these ranges pick one of those
							// cases. At 90 the area goes bottom-right, inset by mv.top from the
							// right edge. At 270 it goes top-left, inset from the left edge. At 0
							// it goes top-right, inset from the top.
							if(degrees>=60 && degrees<=120){
								params_new.bottomMargin=0;
								params_new.rightMargin=mv.top;
								params_new.gravity=Gravity.RIGHT|Gravity.BOTTOM;
							}else if(degrees>=240 && degrees<=300){
								params_new.topMargin=0;
								params_new.leftMargin=mv.top;
								params_new.gravity=Gravity.LEFT|Gravity.TOP;
							}else{
								params_new.rightMargin=0;
								params_new.topMargin=mv.top;
								params_new.gravity=Gravity.RIGHT|Gravity.TOP;
							}			
							fl_refresh.setLayoutParams(params_new);
						}              
					}
				}
			}
		},
		sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
		SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Setup status of recording time
	 * @param b true - start counting the recording time
	 *          false - reset status.
	 */
	private void createRecTimeThread(boolean b) {
		if(b==true) {
			// The start time is set only when it is 0. Coming back to this screen while a
			// recording is running therefore keeps counting from the original start.
			if(my.recStartTime == 0) {
				my.recStartTime = SystemClock.uptimeMillis();
				my.restorePref(context);
			}
			tv_recordTime.setText("");
			recTimeThread = new Thread() {
				@Override
				public void run() {
					try {
						while(isRecord) {
							// For example, 3725 elapsed seconds give h=1, then 125 left gives m=2,
							// then s=5, which prints "01:02:05".
							long time = (SystemClock.uptimeMillis()-my.recStartTime)/1000;
							if(time > 0 ) {
								int h=(int)(time/3600);
								time %= 3600;
								int m=(int)(time/60);
								time %= 60;
								int s=(int)(time);
								// recordText is written on this thread and read by handler's case
								// 1.
								recordText = String.format("%02d:%02d:%02d",h,m,s);
							} else
								recordText = "00:00:00";
							handler.sendEmptyMessage(1);
							// The loop ends when isRecord turns false or when the thread is
							// interrupted during sleep.
							sleep(1000);
						}
					} catch (InterruptedException e) {
					}
				}
			};
			recTimeThread.start();
		} else {
			handler.sendEmptyMessage(2);
		}
	}

	@Override
	protected void onStart() {
		System.out.println("A2 onStart");
		super.onStart();
	}
	@Override
	protected void onRestart() {
		System.out.println("A2 onRestart");
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		System.out.println("A2 onResume");
		// onPause stopped the stream. Simulating a refresh tap on return reconnects the socket and
		// restarts the preview.
		if(isPause){
			isPause = false;
			if (fl_refresh != null)
				fl_refresh.performClick();
		}
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		System.out.println("A2 onStop");
		super.onStop();
	}
	
	@Override
	public void onPause() {
		System.out.println("A2 onPause");
		// the UI is not built when the socket was missing in onCreate
		if (myClientCallback != null)
			myClientCallback.callback.SendDialog(false);
		// This flag tells onResume to reconnect.
		isPause = true;
		super.onPause();
		if (mv != null)
			mv.stopPlayback();
	}
	
	@Override
	protected void onDestroy() {
		System.out.println("A2 onDestroy");
		if (sm != null)
			sm.unregisterListener(sensorListener);
		// The timer thread ends at once instead of running on while isRecord stays set.
		if (recTimeThread != null)
			recTimeThread.interrupt();
		super.onDestroy();
	}
}
