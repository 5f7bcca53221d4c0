package com.cytenix;

import static org.junit.Assert.*;

import camera.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private CameraStandIn camera;

	@Before public void camera() throws Exception { camera = AppDriver.camera(tmp.newFolder("card")); }
	@After public void off() { camera.stop(); }

	@Test public void connectsThroughTheGatewayAndOpensThePreview() throws Exception {
		AppDriver app = new AppDriver(AppDriver.CAMERA_ADDRESS);
		app.launch();
		app.waitFor("the preview screen", 15, () -> app.current instanceof A2_PreviewAndRecordModeActivity);
		assertEquals(AppDriver.CAMERA_ADDRESS, app.my().ip);
		assertEquals("http://" + AppDriver.CAMERA_ADDRESS + ":8196", app.my().mJpegUrl);
		assertEquals("PREVIEW", camera.mode);
		assertEquals(3, app.my().currentMode);
	}
}
