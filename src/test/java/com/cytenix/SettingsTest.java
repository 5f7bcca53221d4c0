/*
 * Exercises the settings screen, opened from the preview by its setting icon after connect().
 * settings() opens the screen and keeps its scroll layout in rows; button(text) searches rows for
 * a button by label; done() presses Done and waits for the preview. What the screen sends is
 * checked on the camera side by reading its SETTING OUT lines, where the third ##-separated field
 * holds the value.
 */
package com.cytenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A4: the camera's settings, sent on Done, restored by Default. */
public class SettingsTest extends AppTest {

	/**
	 * Set by settings(); button() searches it, so settings() has to run first.
	 */
	private ViewGroup rows;

	private void settings() throws Exception {
		((View) field("iv_setting")).performClick();
		app.waitFor("the settings screen", 10, () -> app.current instanceof A4_SettingModeActivity);
		rows = field("scrollFrameLayout");
		assertEquals("SETTING", camera.mode);
	}

	private Button button(String text) {
		// find(...) gathers every Button under rows into the given list, and the first one whose
		// label matches is returned.
		for (Button b : find(rows, Button.class, new ArrayList<Button>()))
			if (b.getText().toString().equals(text))
				return b;
		throw new AssertionError("no button " + text);
	}

	private void done() throws Exception {
		((ViewGroup) field("mainLayout")).getChildAt(1).performClick();
		app.waitFor("the preview", 10, () -> app.current instanceof A2_PreviewAndRecordModeActivity);
	}

	@Test public void withoutAConnectionTheScreenTurnsToLoginAndCanBeLeft() throws Exception {
		// The driver is made with null, the case with no connection, so the settings screen built
		// next must start the login screen.
		app = new AppDriver(null);
		ActivityController<A4_SettingModeActivity> a4 = Robolectric.buildActivity(A4_SettingModeActivity.class).setup();
		assertEquals(A1_LoginActivity.class.getName(), shadowOf(app.app).getNextStartedActivity().getComponent().getClassName());
		// Pausing, stopping and destroying the activity checks that the screen can still be left
		// after that redirect.
		a4.pause().stop().destroy();
	}

	@Test public void rowsForEachSettingAndDoneSendsTheChanges() throws Exception {
		connect();
		settings();
		String texts = AppStart.texts(rows, new StringBuilder()).toString();
		assertTrue(texts, texts.contains("[Firmware : ] [1.0.0]") && texts.contains("[APP Version : ] [1.0]"));
		Spinner captureMode = find(rows, Spinner.class, new ArrayList<Spinner>()).get(0);
		assertEquals("1080p30", captureMode.getSelectedItem());
		// Index 1 of the capture mode list is 720p60, the value asserted after Done.
		captureMode.setSelection(1);
		SeekBar exposure = find(rows, SeekBar.class, new ArrayList<SeekBar>()).get(0);
		// Exposure spans -2 to 2 EV on a bar of 0 to 4: progress 2 is 0 EV, and progress 4 shows
		// as 2 EV.
		assertEquals(2, exposure.getProgress());
		assertEquals(4, exposure.getMax());
		exposure.setProgress(4);
		assertTrue(AppStart.texts(rows, new StringBuilder()).toString().contains("[2 EV]"));
		app.step();
		button(app.app.getString(R.string.sync)).performClick();
		// The camera's clock is set to the year 2000 directly; the later check against today's
		// date shows that Done sends the phone's time after Sync.
		camera.command("DYN SETTING START");
		camera.command("Date Time##2000/01/01 00:00:00");
		done();
		assertEquals("720p60", app.my().captureMode);
		// SETTING OUT lists settings in the camera's order, so index 0 is capture mode, 1
		// exposure, 2 volume and 4 the date.
		assertEquals("720p60", camera.command("SETTING OUT").get(0).split("##")[2]);
		assertEquals("2", camera.command("SETTING OUT").get(1).split("##")[2]);
		String date = camera.command("SETTING OUT").get(4).split("##")[2];
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), date.substring(0, 10));
		assertEquals("PREVIEW", camera.mode);
	}

	@Test public void defaultRestoresTheCamerasSettings() throws Exception {
		connect();
		// Volume 9 is stored in the camera in a setting session of its own, so the screen has to
		// load it from the camera.
		camera.command("DYN SETTING START");
		camera.command("Volume##9");
		camera.command("DYN SETTING STOP");
		settings();
		SeekBar volume = find(rows, SeekBar.class, new ArrayList<SeekBar>()).get(1);
		assertEquals(9, volume.getProgress());
		button("Default").performClick();
		// Default rebuilds the rows, so the SeekBars are looked up again instead of reusing the
		// old volume bar; 5 is the camera's default volume.
		app.waitFor("the rows again", 10, () -> find(rows, SeekBar.class, new ArrayList<SeekBar>()).size() == 2
				&& find(rows, SeekBar.class, new ArrayList<SeekBar>()).get(1).getProgress() == 5);
		done();
		assertEquals("5", camera.command("SETTING OUT").get(2).split("##")[2]);
	}

	@Test public void settingsAreRefusedWhileRecording() throws Exception {
		connect();
		((View) field("iv_record")).performClick();
		app.waitFor("recording", 10, () -> app.my().currentMode == 2);
		((View) field("iv_setting")).performClick();
		app.step();
		assertNotNull(alert(app.app.getString(R.string.pls_stop_record)));
		// The camera refuses as well: starting a setting session while in REC gets only this
		// reply.
		assertEquals("REC MODE CAN NOT DO SETTING", camera.command("DYN SETTING START").get(0));
	}
}
