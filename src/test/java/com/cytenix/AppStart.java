package com.cytenix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import camera.CameraStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: the camera stand-in on a loopback address, then the app from its
 * launcher under Robolectric, which plays Android. Once the app has settled it prints the screen
 * and its texts and saves a screenshot.
 * -Dcard=DIR serves another folder as the card (default target/card, a copy of stubs/card);
 * -Dcamera=off starts with the camera off; -Dscreenshot=FILE (default target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		CameraStandIn camera = null;
		if (!"off".equals(System.getProperty("camera"))) {
			File card = new File(System.getProperty("card", "target/card"));
			if (System.getProperty("card") == null && !card.exists()) {
				card.mkdirs();
				for (File f : new File("stubs/card").listFiles())
					Files.copy(f.toPath(), new File(card, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			camera = AppDriver.camera(card);
			System.out.println("camera stand-in on " + AppDriver.CAMERA_ADDRESS + ", card " + card.getAbsolutePath());
		}
		AppDriver app = new AppDriver(AppDriver.CAMERA_ADDRESS);
		app.launch();
		app.settle(6000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("alert: " + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
			System.out.println("the user taps OK");
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			app.settle(3000);
		}
		View screen = app.current.getWindow().getDecorView();
		System.out.println("screen: " + app.current.getClass().getSimpleName());
		System.out.println("texts: " + texts(screen, new StringBuilder()));
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
		try (OutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
		if (camera != null)
			camera.stop();
	}

	static StringBuilder texts(View v, StringBuilder out) {
		if (!v.isShown())
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append('[').append(((TextView) v).getText()).append("] ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}
}
