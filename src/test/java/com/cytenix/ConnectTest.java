package com.cytenix;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;

/** A1: connecting to the camera, or the offline preview when it can't. */
public class ConnectTest extends AppTest {

	@Test public void connectsThroughTheGatewayAndOpensThePreview() throws Exception {
		connect();
		assertEquals(AppDriver.CAMERA_ADDRESS, app.my().ip);
		assertEquals("http://" + AppDriver.CAMERA_ADDRESS + ":8196", app.my().mJpegUrl);
		assertEquals("http://" + AppDriver.CAMERA_ADDRESS + "/:sda1/DCIM/100MEDIA", app.my().sRecordFileList);
		assertEquals("1.0", app.my().versionName);
		assertEquals("PREVIEW", camera.mode);
		assertFalse(app.my().noNetwork);
	}

	/**
	 * The offline preview: noNetwork set, and the controls that need the camera disabled or
	 * hidden.
	 */
	private void assertOffline() throws Exception {
		assertTrue(app.my().noNetwork);
		assertFalse(((View) field("iv_record")).isEnabled());
		assertFalse(((View) field("iv_setting")).isEnabled());
		assertEquals(View.VISIBLE, ((View) field("iv_record_text")).getVisibility());
		assertEquals(View.GONE, ((View) field("batteryLayout")).getVisibility());
	}

	@Test public void withoutWifiTheAlertOpensThePreviewOffline() throws Exception {
		offline(null);
		assertOffline();
	}

	@Test public void aSilentCameraGivesTheSameAlert() throws Exception {
		offline(AppDriver.CAMERA_ADDRESS);
		assertOffline();
	}
}
