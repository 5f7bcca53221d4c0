package com.cytenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import camera.CameraStandIn;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays Android's part for the app under Robolectric: the Wi-Fi network whose gateway is the
 * camera, the activities the app starts, the live view's surface, the accelerometer, and web
 * pages that can't load for want of a network.
 */
public class AppDriver {
	public static final String CAMERA_ADDRESS = "127.0.0.2";

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Intent> external = new ArrayList<Intent>();
	private final List<ActivityController<? extends Activity>> running = new ArrayList<ActivityController<? extends Activity>>();
	private final Set<Object> surfaces = new HashSet<Object>();
	private final Set<String> failedPages = new HashSet<String>();
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private Activity tilted;
	public Activity current;

	/** Connected to a Wi-Fi network whose gateway is address, or to none for null. */
	public AppDriver(String address) throws Exception {
		// a spinner tells its selection once it has laid it out, as on Android
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (address == null) {
			shadowOf(cm).setActiveNetworkInfo(null);
		} else {
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			byte[] ip = InetAddress.getByName(address).getAddress();
			DhcpInfo dhcp = new DhcpInfo();
			dhcp.gateway = (ip[0] & 0xff) | (ip[1] & 0xff) << 8 | (ip[2] & 0xff) << 16 | (ip[3] & 0xff) << 24;
			shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		}
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		// the manifest's permissions, granted at install
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** A camera on the stand-in's address with card as its card, running. */
	public static CameraStandIn camera(File card) throws Exception {
		System.setProperty("java.awt.headless", "true");
		CameraStandIn camera = new CameraStandIn(InetAddress.getByName(CAMERA_ADDRESS), card);
		camera.start();
		return camera;
	}

	/** Starts the app from its launcher. */
	public Activity launch() {
		return show(Robolectric.buildActivity(A1_LoginActivity.class));
	}

	private Activity show(ActivityController<? extends Activity> controller) {
		List<ActivityController<? extends Activity>> before = new ArrayList<ActivityController<? extends Activity>>(running);
		for (ActivityController<? extends Activity> c : before)
			if (c.get().isFinishing()) c.pause();
		running.add(controller);
		current = controller.setup().get();
		for (ActivityController<? extends Activity> c : before)
			if (c.get().isFinishing()) {
				c.stop().destroy();
				running.remove(c);
			}
		return current;
	}

	/** One turn of the main thread, with what Android does between turns. */
	public void step() {
		long start = SystemClock.uptimeMillis();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
				try {
					show(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent));
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			} else {
				System.out.println("intent for another app: " + intent + " " + intent.getExtras());
				external.add(intent);
			}
		}
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(running))
			if (c.get().isFinishing() && c.get() != current) {
				c.pause().stop().destroy();
				running.remove(c);
			}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			each(dialog.getWindow().getDecorView(), this::failPageLoad);
		if (current != null) {
			each(current.getWindow().getDecorView(), this::createSurface);
			if (tilted != current) {
				tilted = current;
				shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
						SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 9.8f, 0f }).build());
			}
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, 20 - (SystemClock.uptimeMillis() - start))));
	}

	/** action on v and each view under it. */
	public static void each(View v, Consumer<View> action) {
		action.accept(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				each(((ViewGroup) v).getChildAt(i), action);
	}

	/** There is no network: a page that a WebView loads fails as its host can't be found. */
	private void failPageLoad(View v) {
		if (v instanceof WebView) {
			ShadowWebView web = Shadow.extract(v);
			String url = web.getLastLoadedUrl();
			if (url != null && failedPages.add(url) && web.getWebViewClient() != null)
				web.getWebViewClient().onReceivedError((WebView) v, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
		}
	}

	/** A surface is made for a SurfaceView once it is shown. */
	private void createSurface(View v) {
		if (v instanceof SurfaceView && v.isShown()) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
				if (surfaces.add(callback)) {
					callback.surfaceCreated(holder);
					callback.surfaceChanged(holder, 0, v.getWidth(), v.getHeight());
				}
		}
	}

	/** Steps until done holds, for at most seconds. */
	public void waitFor(String what, int seconds, BooleanSupplier done) {
		long end = System.nanoTime() + seconds * 1_000_000_000L;
		do {
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting for " + what + " on " + current);
			step();
		} while (!done.getAsBoolean());
	}

	public void settle(int millis) {
		long end = System.nanoTime() + millis * 1_000_000L;
		while (System.nanoTime() < end)
			step();
	}

	/** The user leaves the current screen for another app's and comes back. */
	public void leaveAndReturn() {
		running.get(running.size() - 1).pause().resume();
	}

	/** Ends the app: its screens, its link and the threads they started. */
	public void close() {
		for (ActivityController<? extends Activity> c : running)
			c.pause().stop().destroy();
		running.clear();
		if (my().socket != null) {
			my().socket.stopThread();
			my().socket.close();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public MyData my() {
		return (MyData) app;
	}
}
