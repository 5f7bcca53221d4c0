/*
 * Exercises the preview screen: each test first calls connect(), then looks up the screen's views
 * by field name with field(...) and blocks in app.waitFor, labelled with what it waits for, until
 * a condition holds. The camera side is steered with camera.send(...) for its own messages, or by
 * setting its mode or battery directly. The app's side is read through app.my(), whose
 * captureMode, currentMode and cardFreeSpace fields the tests poll. Alerts are found with
 * alert(text) and confirmed with ok(text).
 */
package com.cytenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytenix.mjpeg.MjpegInputStream;
import com.cytenix.mjpeg.MjpegView;

import org.junit.Test;

/** A2: live view, status indicators, camera alerts, recording and the way to playback. */
public class PreviewTest extends AppTest {

	@Test public void liveViewDecodesTheCamerasFramesAndShowsItsCaptureMode() throws Exception {
		connect();
		MjpegView mv = field("mv");
		// Waits for mv.top to become non-negative, which this test takes as the sign that a
		// decoded frame was drawn, before checking the mode text and icon.
		app.waitFor("a frame", 10, () -> mv.top >= 0);
		TextView mode = field("tv_status2");
		assertEquals("1080p30", mode.getText().toString());
		assertEquals(View.VISIBLE, ((View) field("iv_status")).getVisibility());
	}

	@Test public void captureModeIconTellsCarVideoAndPhotoModesApart() throws Exception {
		connect();
		View icon = field("iv_status");
		// modes and icons are parallel arrays: sending modes[i] must turn the status icon into the
		// drawable held in the screen field named icons[i].
		String[] modes = { "Car 1080p30", "720p60", "12M" };
		String[] icons = { "car", "dv", "camera" };
		for (int i = 0; i < modes.length; i++) {
			camera.send("CAPTURE MODE " + modes[i]);
			// Copied into a local because a lambda can only capture effectively final variables,
			// and the loop variable i keeps changing.
			String mode = modes[i];
			app.waitFor(mode, 5, () -> mode.equals(app.my().captureMode));
			// The view checks come after a step because the wait above only watches captureMode,
			// not the views.
			app.step();
			// assertSame compares identity, so the background must be the very Drawable object
			// stored in that field, not an equal copy.
			assertSame(mode, field(icons[i]), icon.getBackground());
			assertEquals(mode, ((TextView) field("tv_status2")).getText().toString());
		}
	}

	@Test public void refreshReconnectsAndRestartsTheLiveView() throws Exception {
		connect();
		MjpegView before = field("mv");
		app.waitFor("a frame", 10, () -> before.top >= 0);
		((View) field("fl_refresh")).performClick();
		// currentMode is read straight after the click, so the change to 6 has to happen
		// synchronously in the click handler; the wait below then expects 3 again, together with
		// frames.
		assertEquals(6, app.my().currentMode);
		app.waitFor("the preview again", 10, () -> app.my().currentMode == 3 && before.top >= 0);
	}

	@Test public void aStalledLiveViewReconnects() throws Exception {
		connect();
		MjpegView mv = field("mv");
		app.waitFor("a frame", 10, () -> mv.top >= 0);
		mv.stopPlayback();
		// Playback is stopped and replaced with a stream whose read() blocks for a minute and then
		// reports end of stream, so no frame arrives and the app has to recover by itself.
		MjpegInputStream stalled = new MjpegInputStream(new java.io.InputStream() {
			public int read() throws java.io.IOException {
				try {
					Thread.sleep(60_000); // a stream that stopped sending
				} catch (InterruptedException e) {
					// An interrupted reader thread leaves read() with an I/O error instead of
					// sleeping out the full minute.
					throw new java.io.InterruptedIOException();
				}
				return -1;
			}
		});
		mv.setSource(stalled);
		app.waitFor("the live view again", 20, () -> {
			try {
				// Reconnection is shown by the view's mIn no longer being the stalled stream, plus
				// a drawn frame and currentMode 3; field(...) throws checked exceptions, which a
				// lambda cannot pass on, hence the AssertionError wrapping.
				return field(mv, "mIn") != stalled && mv.top >= 0 && app.my().currentMode == 3;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test public void batteryAndCardIndicatorsFollowTheCamera() throws Exception {
		connect("A.JPG", 1000);
		Object cb = field("myClientCallback");
		// These indicator views belong to the screen's client callback object, so they are read
		// from it rather than from the screen.
		ImageView normal = field(cb, "bNormal"), low = field(cb, "bLow"), sdNormal = field(cb, "sNormal");
		// With CameraStandIn's 64 MiB card holding 1000 bytes, free space is (67108864 - 1000) *
		// 100 / 67108864 = 99 by integer division, the value awaited here.
		app.waitFor("battery and card", 10, () -> app.my().cardFreeSpace == 99 && normal.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, sdNormal.getVisibility());
		ImageView charging = field(cb, "bCharging");
		camera.send("CHARGER IN");
		// The charging mark has to replace the normal battery mark, not appear beside it.
		app.waitFor("the charging mark", 10, () -> charging.getVisibility() == View.VISIBLE && normal.getVisibility() == View.GONE);
		camera.send("CHARGER OUT");
		// After CHARGER OUT no new level is sent, so the normal mark can only come back from the
		// level the app already had.
		app.waitFor("the battery again at the level it had", 10, () -> normal.getVisibility() == View.VISIBLE);
		camera.battery = 4;
		// Only the camera's stored level changed; calling getBattery() on the app's socket makes
		// the app query it, and a level of 4 must switch to the low mark.
		app.my().socket.getBattery();
		app.waitFor("the low battery", 10, () -> low.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, normal.getVisibility());
	}

	@Test public void cardFullAlertReturnsTheCameraToPreview() throws Exception {
		connect();
		camera.send("CARD FULL");
		app.waitFor("the alert", 10, () -> alert("CARD FULL") != null);
		// The camera is moved to PLAYBACK before OK is pressed, so reaching PREVIEW afterwards
		// shows that confirming the alert switches the camera back.
		camera.mode = "PLAYBACK";
		ok("CARD FULL");
		app.waitFor("the camera in preview", 10, () -> camera.mode.equals("PREVIEW"));
	}

	@Test public void cardErrorsRaiseTheirAlerts() throws Exception {
		connect();
		camera.send("CARD FORMAT ERROR = 3");
		app.waitFor("the format alert", 10, () -> alert("CARD FORMAT ERROR = 3") != null);
		// Keeping the current activity lets the wait require a different one, so OK has to reopen
		// the preview screen rather than only close the alert.
		android.app.Activity before = app.current;
		ok("CARD FORMAT ERROR = 3");
		app.waitFor("the preview again", 10, () -> app.current != before && camera.mode.equals("PREVIEW"));
		camera.send("NO CARD = 1");
		app.waitFor("the no card alert", 10, () -> alert("NO CARD = 1") != null);
	}

	@Test public void powerOffAlertGoesBackToLogin() throws Exception {
		connect();
		// Stopping the camera sends POWER OFF to the app and closes its links, which should bring
		// up the power-off alert.
		camera.stop();
		camera = null;
		app.waitFor("the alert", 10, () -> alert(app.app.getString(R.string.power_off)) != null);
		ok(app.app.getString(R.string.power_off));
		app.waitFor("the login screen", 10, () -> app.current instanceof A1_LoginActivity);
	}

	@Test public void recordRunsTheTimerAndStopReturnsToLiveView() throws Exception {
		connect();
		((View) field("iv_record")).performClick();
		app.waitFor("recording", 10, () -> camera.mode.equals("REC") && app.my().currentMode == 2);
		TextView time = field("tv_recordTime");
		// The pattern only accepts 00:00:01 to 00:00:09, so the timer must have moved past zero
		// within the first ten seconds.
		app.waitFor("the timer", 10, () -> time.getText().toString().matches("00:00:0[1-9]"));
		assertEquals(View.VISIBLE, ((View) field("iv_record_text")).getVisibility());
		((View) field("iv_record")).performClick();
		app.waitFor("the preview", 10, () -> camera.mode.equals("PREVIEW") && app.my().currentMode == 3);
		// Once recording stops, the time label shows the recording-stopped text instead of a time.
		assertEquals(app.app.getString(R.string.recording_stopped), time.getText().toString());
		MjpegView mv = field("mv");
		app.waitFor("live view", 10, () -> mv.top >= 0);
	}

	@Test public void closingTheScreenWhileRecordingEndsItsTimerAndSensorListener() throws Exception {
		connect();
		((View) field("iv_record")).performClick();
		TextView time = field("tv_recordTime");
		app.waitFor("the timer", 10, () -> time.getText().toString().matches("00:00:0[1-9]"));
		Thread timer = field("recTimeThread");
		SensorManager sensors = (SensorManager) app.app.getSystemService(Context.SENSOR_SERVICE);
		// Robolectric's SensorManager shadow records registered listeners; while recording,
		// exactly one is expected.
		assertEquals(1, shadowOf(sensors).getListeners().size());
		app.close();
		// join waits at most 3000 ms, and the thread is still alive after that only if closing the
		// screen did not end it.
		timer.join(3000);
		assertFalse(timer.isAlive());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test public void switchOpensPlaybackButNotWhileRecording() throws Exception {
		connect();
		View record = field("iv_record");
		record.performClick();
		app.waitFor("recording", 10, () -> app.my().currentMode == 2);
		// The switch is not looked up by name; it is taken to be the first child of the record
		// button's parent.
		View sw = ((android.view.ViewGroup) record.getParent()).getChildAt(0);
		sw.performClick();
		app.waitFor("the warning", 10, () -> alert(app.app.getString(R.string.pls_stop_record)) != null);
		// The camera is still in REC, so the refusal happened without any switch reaching the
		// camera.
		assertEquals("REC", camera.mode);
		ok(app.app.getString(R.string.pls_stop_record));
		record.performClick();
		app.waitFor("the preview", 10, () -> app.my().currentMode == 3);
		sw.performClick();
		app.waitFor("the playback screen", 10, () -> app.current instanceof A3_PlaybackModeActivity);
		assertEquals("PLAYBACK", camera.mode);
	}
}
