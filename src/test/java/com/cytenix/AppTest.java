package com.cytenix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import camera.CameraStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Unity;

/** The app started from its launcher against a camera stand-in whose card is a fresh folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	protected CameraStandIn camera;
	protected File card;
	protected AppDriver app;

	/** The camera with these files (name, size) on its card, and the app connected to it. */
	protected void connect(Object... files) throws Exception {
		card = tmp.newFolder("card");
		for (int i = 0; i < files.length; i += 2)
			Files.write(new File(card, (String) files[i]).toPath(), new byte[(Integer) files[i + 1]]);
		camera = AppDriver.camera(card);
		app = new AppDriver(AppDriver.CAMERA_ADDRESS);
		app.launch();
		app.waitFor("the preview screen", 15, () -> app.current instanceof A2_PreviewAndRecordModeActivity && app.my().currentMode == 3);
	}

	/** The app started on a Wi-Fi with this gateway (null: none) and no camera, past the can't-connect alert. */
	protected void offline(String gateway) throws Exception {
		app = new AppDriver(gateway);
		app.launch();
		app.waitFor("the can't-connect alert", 10, () -> alert(app.app.getString(R.string.can_not_connect)) != null);
		ok(app.app.getString(R.string.can_not_connect));
		app.waitFor("the offline preview", 10, () -> app.current instanceof A2_PreviewAndRecordModeActivity);
	}

	/** A2's switch button, to the playback screen once its list has loaded. */
	protected void playback() throws Exception {
		((View) ((ViewGroup) ((View) field("iv_record")).getParent()).getChildAt(0)).performClick();
		app.waitFor("the playback screen", 15, () -> {
			try {
				return app.current instanceof A3_PlaybackModeActivity && ((GridView) field("fileList")).getAdapter() != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** The views of the cell for position in A3's list or grid. */
	protected View[] cell(int position) throws Exception {
		GridView grid = field("fileList");
		return ((MyBaseAdapter.ViewHolder) grid.getChildAt(position - grid.getFirstVisiblePosition()).getTag()).v;
	}

	/** The phone's gallery on the playback screen, holding these downloaded files. */
	protected void gallery(String... names) throws Exception {
		offline(AppDriver.CAMERA_ADDRESS);
		CameraStandIn lens = new CameraStandIn(null, null);
		for (String name : names) {
			File file = new File(app.my().getRecentDir(), name);
			Files.write(file.toPath(), name.endsWith(".jpg") ? lens.frame() : new byte[1000]);
			if (name.endsWith(".jpg"))
				Unity.createThumbnail(file.getPath(), app.my().getThumbnailDir());
		}
		playback();
	}

	/** The views of that class under v, in order. */
	protected static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
		AppDriver.each(v, view -> {
			if (type.isInstance(view))
				found.add(type.cast(view));
		});
		return found;
	}

	/** A photo the camera took, on its card. */
	protected void photo(String name) throws Exception {
		Files.write(new File(card, name).toPath(), camera.frame());
	}

	@After
	public void cameraOff() {
		if (app != null)
			app.close();
		if (camera != null)
			camera.stop();
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// in a superclass
			}
		throw new NoSuchFieldException(name);
	}

	protected <T> T field(String name) throws Exception {
		return field(app.current, name);
	}

	/** The alert on screen that says text, or null. */
	protected static AlertDialog alert(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing()
					&& text.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString()))
				return (AlertDialog) d;
		return null;
	}

	/** Taps the OK of the alert that says text. */
	protected static void ok(String text) {
		alert(text).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
	}
}
