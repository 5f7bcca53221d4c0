/*
 * Tests the layers under the camera links directly, without the app's screens. A Socket_Client
 * runs against a local server socket, MjpegInputStream reads an in-memory multipart stream, and
 * Get_File_from_HTTPRequest talks to the JDK's HttpServer. Each test builds its own server on a
 * loopback port that the system chooses.
 */
package com.cytenix;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.cytenix.mjpeg.MjpegInputStream;
import com.cytenix.tool.Get_File_from_HTTPRequest;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velbetor.lib.Socket_Client;

/**
 * The rules under the camera links: the control socket, MJPEG frames, failed downloads, and the
 * file lists a view holds.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Records what the socket client reports: a latch on connecting, each text line it reads, and
	 * a latch on its timeout; byte reads are ignored.
	 */
	private static class Client extends Socket_Client {
		final List<String> lines = new CopyOnWriteArrayList<String>();
		final CountDownLatch connected = new CountDownLatch(1), timedOut = new CountDownLatch(1);

		Client(int port, int timeout) {
			super("127.0.0.1", port, timeout, -1);
		}

		public void parse_write() { connected.countDown(); }
		public void parse_read(String cmd) { lines.add(cmd); }
		public void parse_read(byte[] cmd) { }
		public void timeout() { timedOut.countDown(); }
	}

	@Test public void controlLinkKeepsOrderAndTimesOutOnSilenceButNotAfterClose() throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 5 covers the two clients accepted
		// below.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			Client client = new Client(server.getLocalPort(), 500);
			client.open();
			Socket camera = server.accept();
			assertTrue(client.connected.await(5, TimeUnit.SECONDS));
			// Twenty writes in a row must reach the server in the order written, each as one
			// CRLF-ended line.
			for (int i = 0; i < 20; i++)
				client.write("CMD " + i + "\r\n");
			BufferedReader in = new BufferedReader(new InputStreamReader(camera.getInputStream()));
			for (int i = 0; i < 20; i++)
				assertEquals("CMD " + i, in.readLine());
			camera.getOutputStream().write("BATTERY 50\r\n".getBytes());
			// After one reply the server stays silent, so the client's timeout must fire; by then
			// it has read that line and dropped its output stream.
			assertTrue(client.timedOut.await(5, TimeUnit.SECONDS));
			assertEquals("[BATTERY 50]", client.lines.toString());
			assertNull(client._out);

			Client closed = new Client(server.getLocalPort(), 300);
			closed.open();
			server.accept();
			assertTrue(closed.connected.await(5, TimeUnit.SECONDS));
			// Closing before the timeout must keep it from firing, checked for a second, well past
			// the timeout of 300.
			closed.close();
			assertFalse(closed.timedOut.await(1, TimeUnit.SECONDS));
		}
		// Nothing listens on loopback port 1, so the connection is refused, and the client reports
		// that through timeout.
		Client refused = new Client(1, 500);
		refused.open();
		assertTrue(refused.timedOut.await(5, TimeUnit.SECONDS));
	}

	private static byte[] jpeg(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	@Test public void mjpegFramesRunFromTheirStartToTheirEndMarker() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write("--frame\r\nContent-Type: image/jpeg\r\n\r\n\u00ff\u00ff".getBytes("ISO-8859-1"));
		stream.write(jpeg(64, 48));
		stream.write("\r\n--frame\r\n\r\n".getBytes());
		stream.write(jpeg(32, 16));
		stream.write("\r\n--frame\r\n\r\n".getBytes());
		MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(stream.toByteArray()));
		Bitmap first = in.readMjpegFrame(), second = in.readMjpegFrame();
		assertEquals(64, first.getWidth());
		assertEquals(16, second.getHeight());
		// Past the last frame the stream ends, and reading again must throw EOFException.
		try {
			in.readMjpegFrame();
			fail("a frame past the end");
		} catch (EOFException e) {
			// the stream ended
		}
		// An address with nothing listening gives null instead of a stream.
		assertNull(MjpegInputStream.read("http://127.0.0.1:1/"));
	}

	@Test public void aMissingOrCutDownloadLeavesNoFile() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		// Promises 1000 bytes, sends 500 and stops the server, so the transfer is cut short.
		server.createContext("/cut.jpg", ex -> {
			ex.sendResponseHeaders(200, 1000);
			ex.getResponseBody().write(new byte[500]);
			ex.getResponseBody().flush();
			ex.getHttpContext().getServer().stop(0);
		});
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		File recent = tmp.newFolder("recent");
		Get_File_from_HTTPRequest g = new Get_File_from_HTTPRequest(org.robolectric.RuntimeEnvironment.getApplication(),
				new android.os.Handler(), recent.getPath(), tmp.newFolder("thumbnail").getPath(), url);
		// A 404 and a cut transfer come back as the codes 404 and 408, and neither leaves a file
		// in the folder.
		assertEquals(404, g.downloadFile(url + "gone.jpg", recent + "/gone.jpg"));
		assertEquals(408, g.downloadFile(url + "cut.jpg", recent + "/cut.jpg"));
		assertEquals(0, recent.list().length);
		// A list from a port with nothing listening also gives 408 and leaves the names empty.
		assertEquals(408, g.get_cyteNix_filelist(url.replace(":" + server.getAddress().getPort(), ":1")));
		assertTrue(g.filename.isEmpty());
	}

	@Test public void aReloadOrDeleteReplacesTheListsAViewHoldsInsteadOfRefillingThem() throws Exception {
		List<String> names = new CopyOnWriteArrayList<String>(Arrays.asList("A.JPG", "B.MP4"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", ex -> {
			StringBuilder page = new StringBuilder();
			for (String name : names)
				page.append("<input type=checkbox name=\"").append(name).append("\">\n");
			ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, page.length());
			ex.getResponseBody().write(page.toString().getBytes());
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Get_File_from_HTTPRequest g = new Get_File_from_HTTPRequest(org.robolectric.RuntimeEnvironment.getApplication(),
				new android.os.Handler(), tmp.newFolder("recent").getPath(), tmp.newFolder("thumbnail").getPath(), url);
		assertEquals(0, g.get_cyteNix_filelist(url));
		// The lists held after the first load, as a view's adapter would hold them.
		List<String> shown = g.filename;
		List<Integer> marks = g.status;
		names.add("C.JPG");
		assertEquals(0, g.get_cyteNix_filelist(url));
		// The reload put its names in new lists; the ones held from before still have only A and
		// B.
		assertEquals("[A.JPG, B.MP4] [0, 0]", shown + " " + marks);
		shown = g.filename;
		marks = g.status;
		names.remove("A.JPG");
		assertEquals(0, g.deleteFile(url, Arrays.asList("A.JPG")));
		// The delete likewise leaves the held lists as they were and puts the reloaded names in
		// new ones.
		assertEquals("[A.JPG, B.MP4, C.JPG] [0, 0, 0]", shown + " " + marks);
		assertEquals("[B.MP4, C.JPG] [0, 0]", g.filename + " " + g.status);
		server.stop(0);
	}
}
