/*
 * Stand-in for the Wi-Fi camera, a device that can't be had here. It speaks what the app sends
 * and parses, on the address it is given (the phone reaches it as its Wi-Fi gateway):
 * - the control link on port 8150: one command a line, answered as tool/MyClient expects;
 * - HTTP on port 80: the card's folder listed at /:sda1/DCIM/100MEDIA, each file under
 *   /sda1/DCIM/100MEDIA/, and the delete form posted to the listing's address;
 * - MJPEG live view on port 8196: frames that it draws itself.
 * Its card is a folder of real files. A missing folder is a missing card, a read-only one a
 * protected card. It keeps its mode, its settings and its battery.
 * Run: java -cp target/classes camera.CameraStandIn [address] [card folder]; each line typed is
 * sent to the app as the camera's own message (POWER OFF, CARD FULL, ...).
 */
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CameraStandIn {
	public static final int CONTROL_PORT = 8150, HTTP_PORT = 80, MJPEG_PORT = 8196;
	static final String LISTING = "/:sda1/DCIM/100MEDIA", FILES = "/sda1/DCIM/100MEDIA/";
	/** The card's size: free space is told as a percentage of it. */
	static final long CARD_BYTES = 64L * 1024 * 1024;
	static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	private final InetAddress address;
	private final File card;
	private ServerSocket control;
	private HttpServer http, mjpeg;
	private final List<PrintWriter> apps = new CopyOnWriteArrayList<PrintWriter>();
	private volatile boolean running;

	public volatile String mode = "READY";
	private String modeBeforeSetting = "PREVIEW";
	public volatile int battery = 80;
	public volatile boolean charging = false;
	private long clockOffset = 0;
	private int frames = 0;
	/** name -> {type, value, list, unit} in the order the camera tells them. */
	final Map<String, String[]> settings = new LinkedHashMap<String, String[]>();

	public CameraStandIn(InetAddress address, File card) {
		this.address = address;
		this.card = card;
		defaults();
	}

	private void defaults() {
		settings.put("Capture Mode", new String[] { "LIST", "1080p30", "1080p30/720p60/720p30/12M/Car 1080p30", "" });
		settings.put("Exposure", new String[] { "BAR", "0", "-2/2", "EV" });
		settings.put("Volume", new String[] { "BAR", "5", "0/10", "" });
		settings.put("Firmware", new String[] { "STR", "1.0.0", null, null });
		settings.put("Date Time", new String[] { "DATE", "", null, null });
		settings.put("Default", new String[] { "BUTTON", null, null, null });
		clockOffset = 0;
	}

	public void start() throws IOException {
		running = true;
		control = new ServerSocket();
		control.setReuseAddress(true);
		control.bind(new InetSocketAddress(address, CONTROL_PORT));
		http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
		http.createContext("/", this::files);
		http.start();
		mjpeg = HttpServer.create(new InetSocketAddress(address, MJPEG_PORT), 0);
		mjpeg.createContext("/", this::liveView);
		mjpeg.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		mjpeg.start();
		new Thread("camera control") {
			public void run() {
				while (running) {
					try {
						final Socket s = control.accept();
						new Thread("camera link") {
							public void run() {
								serve(s);
							}
						}.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}.start();
	}

	/** Powers off: tells the app, then closes every link. */
	public void stop() {
		send("POWER OFF");
		running = false;
		try {
			control.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		http.stop(0);
		mjpeg.stop(0);
	}

	/** A message of the camera's own, sent to every connected app. */
	public void send(String line) {
		for (PrintWriter out : apps) {
			out.print(line + "\r\n");
			out.flush();
		}
	}

	// ---- control link --------------------------------------------------------

	private void serve(Socket s) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(new java.io.OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
			apps.add(out);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				for (String reply : command(line.trim()))
					out.print(reply + "\r\n");
				out.flush();
			}
		} catch (IOException e) {
			// the app closed the link
		} finally {
			apps.remove(out);
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** The replies to one command. */
	public synchronized List<String> command(String cmd) {
		List<String> r = new ArrayList<String>();
		switch (cmd) {
		case "GET CURRENT MODE":
			r.add(mode.equals("SETTING") ? "DYNAMIC SETTING MODE" : mode + " MODE");
			break;
		case "RUN APP":
			mode = "PREVIEW";
			r.add("SWITCH OK");
			r.add("CAPTURE MODE " + settings.get("Capture Mode")[1]);
			break;
		case "PLAYBACK START":
			mode = "PLAYBACK";
			r.add("SWITCH OK");
			break;
		case "REC START":
			String state = cardState();
			if (state.startsWith("CARD FREE")) {
				mode = "REC";
				r.add("SWITCH OK");
			} else {
				r.add(state);
			}
			break;
		case "GET BATTERY":
			r.add("BATTERY " + battery);
			break;
		case "GET CHARGER":
			r.add("CHARGER " + (charging ? "IN" : "OUT"));
			break;
		case "GET CARD":
			r.add(cardState());
			break;
		case "DYN SETTING START":
			if (mode.equals("REC")) {
				r.add("REC MODE CAN NOT DO SETTING");
				break;
			}
			if (!mode.equals("SETTING"))
				modeBeforeSetting = mode;
			mode = "SETTING";
			r.addAll(settingLines());
			break;
		case "SETTING OUT":
			r.addAll(settingLines());
			break;
		case "DYN SETTING STOP":
			if (mode.equals("SETTING"))
				mode = modeBeforeSetting;
			break;
		case "Default":
			defaults();
			break;
		default:
			String[] nv = cmd.split("##", 2);
			if (nv.length == 2 && settings.containsKey(nv[0]) && mode.equals("SETTING")) {
				String error = set(nv[0], nv[1]);
				if (error != null)
					r.add(error);
			} else {
				r.add("COMMAND FAIL");
			}
		}
		return r;
	}

	private String cardState() {
		if (!card.isDirectory())
			return "NO CARD = 1";
		if (!card.canWrite())
			return "CARD PROTECTED";
		long used = 0;
		for (File f : mediaFiles())
			used += f.length();
		long free = Math.max(0, CARD_BYTES - used) * 100 / CARD_BYTES;
		return free == 0 ? "CARD FULL" : "CARD FREE SPACE " + free;
	}

	private List<String> settingLines() {
		List<String> lines = new ArrayList<String>();
		for (Map.Entry<String, String[]> e : settings.entrySet()) {
			String[] s = e.getValue();
			String value = s[0].equals("DATE") ? new SimpleDateFormat(DATE_FORMAT).format(new Date(System.currentTimeMillis() + clockOffset)) : s[1];
			String line = s[0] + "##" + e.getKey();
			if (value != null)
				line += "##" + value;
			if (s[2] != null)
				line += "##" + s[2] + "#" + s[3];
			lines.add(line);
		}
		return lines;
	}

	/** Sets one setting; the error message when the value doesn't fit it. */
	private String set(String name, String value) {
		String[] s = settings.get(name);
		switch (s[0]) {
		case "LIST":
			if (!Arrays.asList(s[2].split("/")).contains(value))
				return "IMPORT VALUE OVER RANGE";
			break;
		case "BAR":
			String[] range = s[2].split("/");
			try {
				int v = Integer.parseInt(value);
				if (v < Integer.parseInt(range[0]) || v > Integer.parseInt(range[1]))
					return "IMPORT VALUE OVER RANGE";
			} catch (NumberFormatException e) {
				return "IMPORT VALUE FORAMT FAIL";
			}
			break;
		case "DATE":
			try {
				clockOffset = new SimpleDateFormat(DATE_FORMAT).parse(value).getTime() - System.currentTimeMillis();
			} catch (java.text.ParseException e) {
				return "IMPORT VALUE FORAMT FAIL";
			}
			return null;
		default:
			return "COMMAND FAIL";
		}
		s[1] = value;
		return null;
	}

	// ---- files ---------------------------------------------------------------

	List<File> mediaFiles() {
		List<File> files = new ArrayList<File>();
		File[] list = card.listFiles();
		if (list != null)
			for (File f : list)
				if (f.isFile())
					files.add(f);
		files.sort((a, b) -> a.getName().compareTo(b.getName()));
		return files;
	}

	private void files(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals(LISTING) && ex.getRequestMethod().equals("POST")) {
			delete(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
					ex.getRequestHeaders().getFirst("Content-Type"));
			listing(ex);
		} else if (path.equals(LISTING)) {
			listing(ex);
		} else if (path.startsWith(FILES) && isMedia(path.substring(FILES.length()))) {
			File f = new File(card, path.substring(FILES.length()));
			ex.sendResponseHeaders(200, f.length());
			OutputStream out = ex.getResponseBody();
			Files.copy(f.toPath(), out);
			out.close();
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		}
	}

	private boolean isMedia(String name) {
		return !name.contains("/") && new File(card, name).isFile();
	}

	private void listing(HttpExchange ex) throws IOException {
		StringBuilder page = new StringBuilder("<html><body><form method=post enctype=multipart/form-data>\n<table>\n");
		for (File f : mediaFiles())
			page.append("<tr><td><input type=checkbox name=\"").append(f.getName()).append("\"></td><td><a href=\"")
					.append(FILES).append(f.getName()).append("\">").append(f.getName()).append("</a></td><td>")
					.append(f.length()).append("</td></tr>\n");
		page.append("</table>\n<input type=file name=upfile><input type=submit value=Delete>\n</form></body></html>\n");
		byte[] body = page.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Deletes each file sent as a form field set to "on". */
	private void delete(String body, String contentType) {
		Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(String.valueOf(contentType));
		if (!boundary.find())
			return;
		for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
			Matcher m = Pattern.compile("name=\"([^\"]*)\"\r\n\r\n(.*?)\r\n", Pattern.DOTALL).matcher(part);
			if (m.find() && m.group(2).equals("on") && isMedia(m.group(1)))
				new File(card, m.group(1)).delete();
		}
	}

	// ---- live view -----------------------------------------------------------

	/** One frame of what the lens sees: a moving bar, the mode and the time. */
	public synchronized byte[] frame() throws IOException {
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(30, 60, 90));
		g.fillRect(0, 0, 640, 480);
		g.setColor(mode.equals("REC") ? Color.RED : new Color(240, 200, 40));
		g.fillRect((frames++ * 16) % 640, 180, 80, 120);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
		g.drawString(mode + "  " + new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + clockOffset)), 30, 60);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private void liveView(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		try {
			while (running) {
				byte[] jpeg = frame();
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the app stopped watching
		} finally {
			ex.close();
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		CameraStandIn camera = new CameraStandIn(InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.2"),
				new File(args.length > 1 ? args[1] : "card"));
		camera.start();
		System.out.println("camera on " + camera.address.getHostAddress() + ", card " + camera.card.getAbsolutePath());
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null)
			camera.send(line);
		camera.stop();
	}
}
