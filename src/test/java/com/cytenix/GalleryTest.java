/*
 * Tests the playback screen on files in the phone's own folders, reached offline through
 * gallery(). Covered are the grid's thumbnails and video marks, paging the viewer by swipes, and
 * choosing and deleting files with their thumbnails, both from the grid and from the viewer. One
 * status text serves as the viewer's page counter and as the selection count. A cell's views are
 * read by slot from the adapter's view holder.
 */
package com.cytenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;

import velbetor.lib.MyImageViewFrameLayout;

/** A3 on the phone's files: the grid, the viewer, choosing and deleting. */
public class GalleryTest extends AppTest {

	/**
	 * The viewer's page, such as "2 of 3", or the selection count while choosing.
	 */
	private String status() throws Exception {
		return ((TextView) field("tv_deltext")).getText().toString();
	}

	/**
	 * A down at fromX and an up at toX 100 ms later, both at y 10; from 250 to 20 is a swipe left,
	 * to the next file.
	 */
	private void swipe(View v, int fromX, int toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	@Test public void gridShowsThumbnailsAndMarksVideos() throws Exception {
		gallery("p1.jpg", "v1.mp4");
		assertEquals(A3_PlaybackModeActivity.MODE.MODE_LOCAL, field("mode"));
		assertEquals(2, ((GridView) field("fileList")).getAdapter().getCount());
		BitmapDrawable thumbnail = (BitmapDrawable) cell(0)[1].getBackground();
		assertEquals(320, thumbnail.getBitmap().getWidth());
		// The mark in slot 3 has no bitmap for the picture and one for the video.
		assertNull(((BitmapDrawable) ((ImageView) cell(0)[3]).getDrawable()).getBitmap());
		assertNotNull(((BitmapDrawable) ((ImageView) cell(1)[3]).getDrawable()).getBitmap());
	}

	@Test public void viewerPagesThroughTheFilesAndShowsTheirProperties() throws Exception {
		gallery("p1.jpg", "p2.jpg", "v1.mp4");
		cell(0)[1].performClick();
		app.waitFor("the first page", 5, () -> {
			try {
				return status().equals("1 of 3");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		MyImageViewFrameLayout viewer = field("imageView_file");
		assertEquals(View.VISIBLE, ((View) field("fileLayout")).getVisibility());
		swipe(viewer, 250, 20);
		assertEquals("2 of 3", status());
		swipe(viewer, 250, 20);
		assertEquals("3 of 3", status());
		// A swipe left on the last page stays on it.
		swipe(viewer, 250, 20);
		assertEquals("3 of 3", status());
		swipe(viewer, 20, 250);
		assertEquals("2 of 3", status());
		((View) field("iv_property")).performClick();
		PopupWindow popup = shadowOf(app.app).getLatestPopupWindow();
		String texts = AppStart.texts(popup.getContentView(), new StringBuilder()).toString();
		// The properties popup names the second file in capitals, with the frame's size and a MIME
		// type.
		assertTrue(texts, texts.contains("P2.JPG") && texts.contains("640x480") && texts.contains("image/jpg"));
	}

	@Test public void deletesTheChosenFilesAndTheirThumbnails() throws Exception {
		gallery("p1.jpg", "p2.jpg", "p3.jpg");
		((View) field("iv_chooseFile")).performClick();
		View all = field("iv_selectall");
		all.performClick();
		app.step();
		assertEquals(app.app.getString(R.string.all_selected), status());
		all.performClick();
		app.step();
		assertEquals("0 " + app.app.getString(R.string.items_selected), status());
		cell(0)[1].performClick();
		cell(2)[1].performClick();
		assertEquals("2 " + app.app.getString(R.string.items_selected), status());
		// The list the grid holds before the delete, checked below to keep its three files while
		// the delete runs.
		List<File> shown = field("mdata");
		((View) field("iv_del")).performClick();
		Thread.sleep(1000); // the delete's loading thread, with the main thread idle
		assertEquals("the grid's list changed off the main thread", 3, shown.size());
		app.waitFor("the deletion", 10, () -> new File(app.my().getRecentDir()).list().length == 1);
		assertTrue(new File(app.my().getRecentDir(), "p2.jpg").exists());
		// Of three thumbnails only one is left, that of p2.jpg.
		assertEquals(1, new File(app.my().getThumbnailDir()).list().length);
		app.waitFor("the grid", 5, () -> {
			try {
				return ((GridView) field("fileList")).getAdapter().getCount() == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test public void deletesTheFileShownInTheViewer() throws Exception {
		gallery("p1.jpg", "p2.jpg");
		cell(1)[1].performClick();
		app.step();
		((View) field("iv_del")).performClick();
		// Deleting in the viewer removes the file shown, p2.jpg; the viewer then moves back to p1,
		// now "1 of 1".
		app.waitFor("the deletion", 10, () -> !new File(app.my().getRecentDir(), "p2.jpg").exists());
		assertTrue(new File(app.my().getRecentDir(), "p1.jpg").exists());
		app.waitFor("the page before", 5, () -> {
			try {
				return status().equals("1 of 1");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}
}
