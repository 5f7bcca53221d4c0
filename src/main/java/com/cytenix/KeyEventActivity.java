/*
 * Base activity for the app's screens. onCreate links the shared MyData application and a new
 * Velbetor_UI helper, and corrects the height scale when a measured real height is known. The
 * timed onCreate overload disables every view under mainlayout for a delay, then re-enables them
 * through a main-thread Handler. The back key needs two presses: the second stops dynamic setting
 * when in setting mode, saves preferences and ends the process. The home key saves and exits at
 * once.
 */
package com.cytenix;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cytenix.tool.MyUnity;

import velbetor.lib.Velbetor_UI;

public class KeyEventActivity extends Activity {
	public Activity activity;
	public Velbetor_UI ui;
	public Context context;
	/**
	 * The application object is cast to MyData, so the manifest must declare MyData as the
	 * application class.
	 */
	public MyData my;
	
	public static final int UI_CLOSE = 0;
	public static final int UI_START = 1;
	/**
	 * Starts as UI_START; the first back press sets it to UI_CLOSE and it is not set back in this
	 * class, so every later back press exits.
	 */
	public int isFinish = UI_START;
	/**
	 * Created on the thread that builds the activity, so messages from the timer thread are
	 * handled there. UI_CLOSE disables views; any other code enables them.
	 */
	private Handler h = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			View mainlayout = activity.findViewById(R.id.mainlayout);
			setViewDisabled(mainlayout,(msg.what==UI_CLOSE)?false:true);
		}

		// Walks the tree recursively and sets every descendant, but not the root view passed in.
		private void setViewDisabled(View view,boolean enabled) {
	        if (view != null && view instanceof ViewGroup) {
	            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	                View child = ((ViewGroup) view).getChildAt(i);
	                if (child != null) {
	                	child.setEnabled(enabled); 
	                	setViewDisabled(child,enabled);
	                }
	            }
	        }
	    }
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		activity = this;
		context = this;
		my = (MyData)this.getApplicationContext();
		ui = my.setVelbetorUI(activity, context);
		// realHeight is used only when positive; scaleH then becomes realHeight /
		// SOURCE_IMAGE_HEIGHT.
		if(my.realHeight > 0){
			ui.screenHeight = my.realHeight;
			ui.screenWxH = ui.screenWidth * ui.screenHeight;
			ui.scaleH = (double)ui.screenHeight/(double)ui.SOURCE_IMAGE_HEIGHT;
		}
    }
    
    /**
     * time is in milliseconds. With time 0 nothing is disabled or re-enabled, though the thread
     * still starts and returns at once.
     */
    protected void onCreate(Bundle savedInstanceState,final int time) {
    	onCreate(savedInstanceState);
    	if(time > 0){
    		h.sendEmptyMessage(UI_CLOSE);
    	}
    	new Thread(){
    		public void run() {
    			super.run();
    			try {
					Thread.sleep(time);
				} catch (InterruptedException e) {}
    			if(time > 0){
    				h.sendEmptyMessage(UI_START);
    			}
    		};
    	}.start();
    }
     
	@Override 
	protected void onDestroy() {
		if(ui != null)
			ui.recycleBitmap(0);
		super.onDestroy();
	}
	
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent msg) { 
		// The first press only shows the toast and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			if(isFinish != UI_CLOSE){//如果在第一個menu頁面就跳toast詢問是否要離開
				isFinish = UI_CLOSE;
				Toast.makeText(this, "Press again to exit !", Toast.LENGTH_SHORT).show();;
				return true;
			}
			
			//stop dynamic setting when leaving from setting mode
			if(my.currentMode != MyUnity.MODE_REC && my.socket._out != null && my.currentMode == MyUnity.MODE_SETTING)
				my.socket.sendDynSettingStop();
			// Preferences are saved before the process is killed, because System.exit skips the
			// rest of the lifecycle.
			my.restorePref(this);
			finish();
			System.exit(0);
		} 
		else if(keyCode == KeyEvent.KEYCODE_HOME){
			my.restorePref(this);
			finish();
			System.exit(0);
		}
		return super.onKeyDown(keyCode, msg); 
	} 
		
}
