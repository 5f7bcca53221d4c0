/*
 * Exercises sharing from the playback screen. gallery(...) names the files to offer, and
 * share(cells) enters selection, clicks the given grid cells and opens the share popup.
 * buttons(popup) then returns that popup's buttons in child order, mail, YouTube, Facebook and
 * Dropbox from index 0. Launched intents are read from app.external and stored accounts from the
 * shared preferences; the network services end in the no-network or upload-failed alerts, which
 * the tests wait for.
 */
package com.cytenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A3's share dialog on the phone's files: mail, YouTube, Facebook and Dropbox. */
public class ShareTest extends AppTest {

	/** The share dialog's buttons (mail, YouTube, Facebook, Dropbox) for these grid cells. */
	private List<Button> share(int... cells) throws Exception {
		((View) field("iv_chooseFile")).performClick();
		app.step();
		for (int c : cells)
			cell(c)[1].performClick();
		((View) field("iv_share")).performClick();
		// The latest popup Robolectric recorded is the share dialog that was just opened.
		return buttons(shadowOf(app.app).getLatestPopupWindow());
	}

	private static List<Button> buttons(PopupWindow popup) {
		List<Button> buttons = new ArrayList<Button>();
		ViewGroup content = (ViewGroup) popup.getContentView();
		// Only direct children are checked, so the list keeps the popup's own order of buttons.
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof Button)
				buttons.add((Button) content.getChildAt(i));
		return buttons;
	}

	@Test public void mailAttachesTheFilesUpTo30MiB() throws Exception {
		gallery("p1.jpg", "v1.mp4");
		List<Button> buttons = share(0, 1);
		buttons.get(0).performClick();
		app.step();
		// The app launches a chooser, and the mail intent is carried inside it as EXTRA_INTENT.
		Intent chooser = app.external.get(0);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		// The subject counts the selected files, here two.
		assertEquals("CyteNix: 2 files", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.parse("file://" + new File(app.my().getRecentDir(), "p1.jpg")), files.get(0));
		assertEquals(2, files.size());
		try (RandomAccessFile big = new RandomAccessFile(new File(app.my().getRecentDir(), "v1.mp4"), "rw")) {
			// Growing v1.mp4 to 30 MiB brings the two files above the 30 MiB limit, so the next
			// click must show the size toast and launch no second chooser.
			big.setLength(30 * 1024 * 1024);
		}
		buttons.get(0).performClick();
		assertEquals(app.app.getString(R.string.file_size_over), ShadowToast.getTextOfLatestToast());
		assertEquals(1, app.external.size());
	}

	@Test public void youTubeNeedsAVideoAndSavesTheAccountBeforeUploading() throws Exception {
		gallery("p1.jpg", "v1.mp4");
		List<Button> buttons = share(0);
		assertTrue(buttons.get(0).isEnabled());
		// With only a photo selected, YouTube stays disabled because it needs a video.
		assertFalse(buttons.get(1).isEnabled());
		shadowOf(app.app).getLatestPopupWindow().dismiss();
		((View) field("iv_back")).performClick();
		buttons = share(1);
		assertTrue(buttons.get(1).isEnabled());
		buttons.get(1).performClick();
		ViewGroup login = (ViewGroup) shadowOf(app.app).getLatestPopupWindow().getContentView();
		List<EditText> fields = new ArrayList<EditText>();
		for (int i = 0; i < login.getChildCount(); i++)
			if (login.getChildAt(i) instanceof EditText)
				fields.add((EditText) login.getChildAt(i));
		fields.get(0).setText("camera.owner");
		fields.get(1).setText("secret");
		// The sign-in popup's first button submits the two fields.
		buttons(shadowOf(app.app).getLatestPopupWindow()).get(0).performClick();
		assertEquals("camera.owner", app.app.getSharedPreferences(app.app.getPackageName(), Context.MODE_PRIVATE).getString("username_youtube", null));
		// Only the user name is kept; the password must not be written to the preferences.
		assertFalse(app.app.getSharedPreferences(app.app.getPackageName(), Context.MODE_PRIVATE).contains("password_youtube"));
		app.waitFor("the answer", 20, () -> alert(app.app.getString(R.string.no_network)) != null);
	}

	@Test public void facebookSignInFailureEndsInTheUploadFailedAlert() throws Exception {
		gallery("p1.jpg");
		share(0).get(2).performClick();
		app.waitFor("the answer", 20, () -> alert(app.app.getString(R.string.upload_fail)) != null);
	}

	@Test public void dropboxSignsInStoresTheKeysAndUploads() throws Exception {
		gallery("p1.jpg");
		share(0).get(3).performClick();
		app.step();
		// The app is left and resumed, as when coming back from the sign-in page, after which the
		// key under KEY_SECRET must be non-empty.
		app.leaveAndReturn(); // Dropbox's sign-in page
		assertFalse(app.app.getSharedPreferences("KEY_SECRET", Context.MODE_PRIVATE).getString("key", "").isEmpty());
		app.waitFor("the answer", 30, () -> alert(app.app.getString(R.string.upload_fail)) != null);
	}
}
