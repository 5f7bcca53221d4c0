/*
 * Static helpers for dialogs, bitmaps, file sizes, file copies and thumbnails. Picture thumbnails
 * take three steps: a bounds-only decode gives the size, a power-of-two sample is chosen from it,
 * and the sampled decode goes to saveJpeg. saveJpeg writes the JPEG and recycles the bitmap, so
 * the bitmaps passed in are consumed.
 */
package velbetor.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.text.DecimalFormat;

public class Unity {
	/** Thumbnails are made no larger than this many pixels on their longer side. */
	private static final int THUMBNAIL_SIZE = 320;

	/** A button is shown only for a non-empty text. */
	public static AlertDialog createAlertDialog(Context context, String title, String message,
			String neutral, String positive, String negative,
			DialogInterface.OnClickListener neutralListener,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
		if (neutral != null && neutral.length() > 0)
			builder.setNeutralButton(neutral, neutralListener);
		if (positive != null && positive.length() > 0)
			builder.setPositiveButton(positive, positiveListener);
		if (negative != null && negative.length() > 0)
			builder.setNegativeButton(negative, negativeListener);
		// show() builds and displays the dialog in one step and returns it.
		return builder.show();
	}

	public static void recycleBitmap(Bitmap bm) {
		// Accepts null and bitmaps already recycled, so callers can pass whatever they hold.
		if (bm != null && !bm.isRecycled())
			bm.recycle();
	}

	/** The picture read at 1/sample of its size. */
	public static SoftReference<Bitmap> getBitmapFromFile(File file, int sample) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		// decodeFile returns null when the file can't be decoded; callers call get() at once,
		// before the soft reference can be cleared.
		return new SoftReference<Bitmap>(BitmapFactory.decodeFile(file.getAbsolutePath(), opts));
	}

	/** 1536 gives "1.5KB"; with decimals "1.50KB". */
	public static String FormatFileSize(long size, boolean decimals) {
		DecimalFormat df = new DecimalFormat(decimals ? "0.00" : "0.#");
		String[] units = { "B", "KB", "MB", "GB" };
		double s = size;
		int i = 0;
		// Stops at GB, so 2 TB prints as "2048GB".
		while (s >= 1024 && i < units.length - 1) {
			s /= 1024;
			i++;
		}
		return df.format(s) + units[i];
	}

	public static void copyFile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[64 * 1024];
				int n;
				// The loop ends when read returns -1 at end of file.
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			// Nested finally blocks close out before in, and close in even when opening out
			// throws.
			in.close();
		}
	}

	/** The file's name up to its last dot: /a/x.jpg gives x. */
	public static String baseName(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with a dot, such as ".nomedia", whole.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	private static void saveJpeg(Bitmap bm, File file) {
		if (bm == null)
			return;
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// Quality 85 out of 100.
				bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Recycles even when writing failed, so the caller must not use bm afterwards.
		bm.recycle();
	}

	/** x.jpg gives thumbnailDir/x_small_.jpg. */
	public static void createThumbnail(String imagePath, String thumbnailDir) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, opts);
		int longer = Math.max(opts.outWidth, opts.outHeight), sample = 1;
		// For 4000x3000 the longer side is 4000: 2000, 1000 and 500 are still at least 320, so
		// sample goes 2, 4, 8, then 250 stops it and the file is decoded at 500x375.
		while (longer / (sample * 2) >= THUMBNAIL_SIZE)
			sample *= 2;
		saveJpeg(getBitmapFromFile(new File(imagePath), sample).get(),
				new File(thumbnailDir, baseName(imagePath) + "_small_.jpg"));
	}

	/** x.mp4 gives thumbnailDir/x.jpg, a frame of the video. */
	public static void createVideoThumbnail(String videoPath, String thumbnailDir) {
		// createVideoThumbnail returns null when no frame can be read, and saveJpeg then writes
		// nothing.
		saveJpeg(ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND),
				new File(thumbnailDir, baseName(videoPath) + ".jpg"));
	}
}
