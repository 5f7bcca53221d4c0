/*
 * Starts the app and prepares the shared state object my for later screens. It goes full screen,
 * wakes the display, and stores the app version in my. It then checks the network and builds the
 * stream and record-file URLs from my.ip. Finally it creates the socket client with its callback
 * and a 3-second timeout, and either opens the connection or reports a timeout straight away when
 * there is no network.
 */
package com.cytenix;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.FrameLayout;

import com.cytenix.tool.MyClient;
import com.cytenix.tool.MyClientCallback;
import com.cytenix.tool.MyUnity;

import velbetor.lib.Velbetor_UI;

public class A1_LoginActivity extends KeyEventActivity
{
	private FrameLayout main;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Velbetor_UI.setFullScreen(this,1);
		setContentView(R.layout.main);	
		light_up_monitor();

		System.out.println("A1 oncreate");
		main = ui.getFrameLayoutFromID(R.id.mainlayout, R.drawable.index_bg);
		
		// get app version
		try {
			// Both values are read from the package info of com.cytenix. If that lookup fails, the
			// trace is printed and my keeps its previous version fields.
			my.versionName = getPackageManager().getPackageInfo("com.cytenix", 0).versionName;
			my.versionCode = getPackageManager().getPackageInfo("com.cytenix", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// get ip address
		my.noNetwork = MyUnity.checkWifi(context);
		if(my.noNetwork == false) {
			// The result of checkWifi is stored as noNetwork, so the gateway is read into my.ip
			// only when that result is false.
			my.ip = MyUnity.getGateway(context);
		}
		// The URLs are built from the camera's address, the gateway when there is Wi-Fi.
		my.mJpegUrl = "http://"+my.ip+":"+my.mjpeg_port;
		my.sRecordFileList = "http://"+my.ip+"/:sda1/DCIM/100MEDIA";
		my.sRecordDownloadUrl = "http://"+my.ip+"/sda1/DCIM/100MEDIA/";
		my.sRecordDeleteFileUrl = "http://"+my.ip+"/:sda1/DCIM/100MEDIA";

		// create socket object
		MyClientCallback myClientCallback =
				new MyClientCallback(this,this,my);
		myClientCallback.setTimeoutString(context.getString(R.string.can_not_connect));
		my.socket = new MyClient(my);
		my.socket.setCallback(myClientCallback.callback);
		my.socket.setTimeout(3000); // set 3sec to timeout.

		// open socket and connect to server
		if (my.noNetwork == false) {
			my.socket.open();
		} else {
			// Without a network, no connection is attempted and the timeout path runs at once,
			// using the can_not_connect text set above.
			myClientCallback.timeout();
		}
	}

	@Override
	public void onPause() {
		// The height of the main layout is saved into my.realHeight before the screen leaves the
		// foreground.
		my.realHeight = main.getHeight();
		System.out.println("A1 onPause");
		super.onPause();
	}
	@Override
	public void onDestroy() {
		System.out.println("A1 onDestroy");
		super.onDestroy();
	}
	
	public void light_up_monitor(){    	

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment of acquiring. The keyguard is
		// disabled and then re-enabled straight away, and the lock is released before returning,
		// so nothing stays held once this method ends.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");

		wl.acquire();

		KeyguardManager km= (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock kl= km.newKeyguardLock("unLock");    
		kl.disableKeyguard();
		kl.reenableKeyguard();

		wl.release();

	}
}
