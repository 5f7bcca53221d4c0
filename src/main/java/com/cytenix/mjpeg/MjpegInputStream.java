package com.cytenix.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The frames of a multipart MJPEG stream: each JPEG runs from its FFD8 marker to FFD9. */
public class MjpegInputStream extends DataInputStream {
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int READ_TIMEOUT = 5000;

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in));
	}

	/** The stream at url, or null when it can't be opened. */
	public static MjpegInputStream read(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(CONNECT_TIMEOUT);
			con.setReadTimeout(READ_TIMEOUT);
			return new MjpegInputStream(con.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private int next() throws IOException {
		int b = read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	/** The next frame, or null when its data isn't a picture. */
	public Bitmap readMjpegFrame() throws IOException {
		int prev = next(), b;
		while (!((b = next()) == 0xD8 && prev == 0xFF))
			prev = b;
		ByteArrayOutputStream frame = new ByteArrayOutputStream(64 * 1024);
		frame.write(0xFF);
		frame.write(0xD8);
		prev = 0;
		while (true) {
			b = next();
			frame.write(b);
			if (prev == 0xFF && b == 0xD9)
				break;
			prev = b;
		}
		byte[] data = frame.toByteArray();
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
