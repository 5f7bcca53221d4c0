package com.cytenix;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cytenix.tool.MyDatabase;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** A3 on the camera's files: list, download, delete, open, refresh and back. */
public class PlaybackTest extends AppTest {

	@Test public void listsTheCamerasFilesWithTheirTypes() throws Exception {
		connect("A.JPG", 100, "B.MP4", 200);
		playback();
		assertEquals("PLAYBACK", camera.mode);
		GridView list = field("fileList");
		assertEquals(2, list.getAdapter().getCount());
		Object adapter = field("remote_adapter");
		assertEquals("A.JPG", ((TextView) cell(0)[4]).getText().toString());
		// assertSame: the type mark is the adapter's own drawable for pictures or for movies.
		assertSame(field(adapter, "file_picture"), cell(0)[3].getBackground());
		assertSame(field(adapter, "file_movie"), cell(1)[3].getBackground());
		// A file not queued for download has no mark in slot 7.
		assertNull(cell(1)[7].getBackground());
	}

	@Test public void downloadsTheSelectedFilesWithThumbnails() throws Exception {
		connect("B.MP4", 3000);
		photo("P1.JPG");
		playback();
		// Row 1 is P1.JPG, the photo written after connecting, which follows B.MP4 in the list.
		cell(1)[1].performClick();
		((View) field("iv_download")).performClick();
		File copy = new File(app.my().getRecentDir(), "p1.jpg");
		File thumbnail = new File(app.my().getThumbnailDir(), "p1_small_.jpg");
		MyDatabase db = new MyDatabase(app.app);
		// The download counts as done once the thumbnail exists and the queue in MyDatabase is
		// empty.
		app.waitFor("the download", 15, () -> thumbnail.exists() && db.getList().isEmpty());
		db.close();
		assertArrayEquals(Files.readAllBytes(new File(card, "P1.JPG").toPath()), Files.readAllBytes(copy.toPath()));
		// Only the selected file is copied, under a lower-case name.
		assertFalse(new File(app.my().getRecentDir(), "b.mp4").exists());
		Object adapter = field("remote_adapter");
		app.waitFor("the done mark", 5, () -> {
			try {
				return cell(1)[7].getBackground() == field(adapter, "file_downfinish");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test public void aRunningDownloadShowsItsMarkAndTheNextInTheQueueWaits() throws Exception {
		connect("B.MP4", 40_000_000, "C.JPG", 10);
		playback();
		// another client's unread transfer keeps the camera's file server busy, so B's download waits
		HttpURLConnection other = (HttpURLConnection) new URL("http://" + AppDriver.CAMERA_ADDRESS + "/sda1/DCIM/100MEDIA/B.MP4").openConnection();
		other.getInputStream();
		cell(0)[1].performClick();
		cell(1)[1].performClick();
		((View) field("iv_download")).performClick();
		Object adapter = field("remote_adapter");
		// While the file server is held, B's row shows the downloading mark and C's the waiting
		// one.
		app.waitFor("the downloading and waiting marks", 10, () -> marks(adapter).equals("file_download file_wait"));
		// Releasing the other transfer lets both downloads finish.
		other.disconnect();
		app.waitFor("both downloads", 30, () -> marks(adapter).equals("file_downfinish file_downfinish"));
	}

	/** The names of the marks on the list's two rows. */
	private String marks(Object adapter) {
		try {
			String shown = "";
			// Each row's mark is compared by identity with the adapter's three drawables; a row
			// without a mark adds nothing, so an unmarked first row leaves a leading space.
			for (int i = 0; i < 2; i++)
				for (String mark : new String[] { "file_wait", "file_download", "file_downfinish" })
					if (cell(i)[7].getBackground() == field(adapter, mark))
						shown += (i == 0 ? "" : " ") + mark;
			return shown;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test public void queuedDownloadsSurviveAndResumeWhenTheListLoads() throws Exception {
		connect("A.JPG", 100, "B.MP4", 3000);
		MyDatabase db = new MyDatabase(app.app);
		db.addList("B.MP4", 1); // queued by an earlier playback screen
		playback();
		File copy = new File(app.my().getRecentDir(), "b.mp4");
		// The queued B.MP4 is fetched whole, all 3000 bytes, once the list loads; A.JPG was never
		// queued and is not fetched.
		app.waitFor("the queued download", 15, () -> copy.length() == 3000 && db.getList().isEmpty());
		assertFalse(new File(app.my().getRecentDir(), "a.jpg").exists());
		db.close();
	}

	@Test public void deletesTheSelectedFilesOnTheCamera() throws Exception {
		connect("A.JPG", 100, "B.MP4", 200, "C.JPG", 300);
		playback();
		cell(0)[1].performClick();
		cell(2)[1].performClick();
		((View) field("iv_del")).performClick();
		GridView list = field("fileList");
		app.waitFor("the new list", 15, () -> list.getAdapter().getCount() == 1);
		// The card keeps only B.MP4, and the reloaded list shows it in row 0.
		assertEquals(Arrays.asList("B.MP4"), Arrays.asList(card.list()));
		assertEquals("B.MP4", ((TextView) cell(0)[4]).getText().toString());
	}

	@Test public void opensAVideoByItsUrlAndAPictureThroughTheTempFile() throws Exception {
		connect("B.MP4", 200);
		photo("A.JPG");
		playback();
		GridView list = field("fileList");
		// Row 1 is the video; tapping it sends an intent to another app with the camera's URL,
		// which AppDriver collects in external.
		list.performItemClick(list.getChildAt(1), 1, 1);
		app.waitFor("the video", 5, () -> app.external.size() == 1);
		Intent video = app.external.get(0);
		assertEquals("http://127.0.0.2/sda1/DCIM/100MEDIA/B.MP4", video.getDataString());
		assertEquals("video/*", video.getType());
		list.performItemClick(list.getChildAt(0), 0, 0);
		app.waitFor("the picture", 15, () -> app.external.size() == 2);
		Intent picture = app.external.get(1);
		// A picture is first copied to the app's temp path and opened from there as a file URI, at
		// the card file's size.
		assertEquals("file://" + app.my().getPictureTempPath(), picture.getDataString());
		assertEquals(new File(card, "A.JPG").length(), new File(app.my().getPictureTempPath()).length());
	}

	@Test public void refreshReloadsTheListAndBackReturnsToPreview() throws Exception {
		connect("A.JPG", 100);
		playback();
		Files.write(new File(card, "B.JPG").toPath(), new byte[10]);
		((View) field("iv_refresh")).performClick();
		GridView list = field("fileList");
		// Refresh rereads the card, so the file written after playback opened shows up.
		app.waitFor("the new list", 15, () -> list.getAdapter().getCount() == 2 && app.my().currentMode == 4);
		((View) field("iv_back")).performClick();
		app.waitFor("the preview", 10, () -> app.current instanceof A2_PreviewAndRecordModeActivity);
		assertEquals("PREVIEW", camera.mode);
	}
}
