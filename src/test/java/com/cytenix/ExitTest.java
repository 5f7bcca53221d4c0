/*
 * Drives the back key on the settings screen. The first press only shows a toast, and the second
 * ends the process, which a security manager turns into an exception. Running the application's
 * onCreate again then plays the next start and checks that the capture mode was saved. The second
 * test puts plain files where the download and thumbnail folders go, and checks that numbered
 * folders replace them and are still used after another start.
 */
package com.cytenix;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import java.io.File;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The back key: a warning, then preferences saved and the end; and what the next start reads. */
public class ExitTest extends AppTest {

	/**
	 * A key-down for back, passed straight to onKeyDown rather than dispatched through the window.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test public void secondBackLeavesSettingsSavesPreferencesAndEnds() throws Exception {
		connect();
		((android.view.View) field("iv_setting")).performClick();
		app.waitFor("the settings screen", 10, () -> app.current instanceof A4_SettingModeActivity);
		KeyEventActivity screen = (KeyEventActivity) app.current;
		app.my().captureMode = "720p60";
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertEquals("Press again to exit !", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// System.exit would end the test's JVM; this manager turns it into a SecurityException
		// carrying the status, and lets every other permission check pass.
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			public void checkPermission(Permission perm) {
			}
		});
		try {
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
			fail("the app went on");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(screen.isFinishing());
		app.waitFor("the camera out of settings", 10, () -> camera.mode.equals("PREVIEW"));
		// Cleared, so the assertion below passes only if onCreate reads the saved value back.
		app.my().captureMode = "";
		app.my().onCreate(); // the next start
		assertEquals("720p60", app.my().captureMode);
	}

	@Test public void aFileInTheWayOfTheFoldersGivesNewOnesThatAreKept() throws Exception {
		offline(null);
		File recent = new File(app.my().getRecentDir());
		File thumbnails = new File(app.my().getThumbnailDir());
		for (File dir : new File[] { recent, thumbnails }) {
			dir.delete();
			assertTrue(dir.createNewFile());
		}
		app.my().onCreate();
		assertEquals(new File(recent.getParent(), "recent_0").getPath(), app.my().getRecentDir());
		assertEquals(new File(recent.getParent(), "thumbnail_0").getPath(), app.my().getThumbnailDir());
		assertTrue(new File(app.my().getRecentDir()).isDirectory());
		// The default name, as a fresh process would have it, so only what onCreate reads can
		// bring back recent_0.
		MyData.recent_dir = "recent";
		try {
			app.my().onCreate(); // the next start
			assertEquals(new File(recent.getParent(), "recent_0").getPath(), app.my().getRecentDir());
		} finally {
			MyData.recent_dir = "recent";
			MyData.thumbnail_dir = "thumbnail";
		}
	}
}
