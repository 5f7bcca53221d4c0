package velbetor.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A TCP client on its own threads. open() connects in the background, then calls parse_write()
 * and hands every line received to parse_read(String), or with a positive packet size every
 * packet to parse_read(byte[]). timeout() is called when connecting fails, when nothing arrives
 * within the timeout, or when the server ends the link; not after close(). Writes are sent in
 * order on a thread of their own.
 */
public abstract class Socket_Client {
	private String ip;
	private int port;
	private int timeout;
	private int packetSize;
	private Socket socket;
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	public PrintWriter _out;

	public Socket_Client(String ip, int port, int timeout, int packetSize) {
		setSocketClientInfo(ip, port);
		this.timeout = timeout;
		this.packetSize = packetSize;
	}

	public void setSocketClientInfo(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public synchronized void setTimeout(int timeout) {
		this.timeout = timeout;
		try {
			if (socket != null)
				socket.setSoTimeout(timeout);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public abstract void parse_write();

	public abstract void parse_read(String cmd);

	public abstract void parse_read(byte[] cmd);

	public abstract void timeout();

	public void open() {
		final Socket s = new Socket();
		synchronized (this) {
			socket = s;
		}
		new Thread("Socket_Client " + ip + ":" + port) {
			public void run() {
				try {
					s.connect(new InetSocketAddress(ip, port), timeout);
					s.setSoTimeout(timeout);
					synchronized (Socket_Client.this) {
						if (socket != s)
							return;
						_out = new PrintWriter(s.getOutputStream(), true);
					}
					parse_write();
					read(s.getInputStream());
				} catch (IOException e) {
					// SocketTimeoutException among them
				}
				if (closeIfCurrent(s))
					timeout();
			}
		}.start();
	}

	private void read(InputStream in) throws IOException {
		if (packetSize > 0) {
			byte[] buffer = new byte[packetSize];
			int n;
			while ((n = in.read(buffer)) > 0)
				parse_read(Arrays.copyOf(buffer, n));
		} else {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
				parse_read(line);
		}
	}

	private synchronized boolean closeIfCurrent(Socket s) {
		if (socket != s)
			return false;
		close();
		return true;
	}

	public synchronized void close() {
		_out = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	public void write(final String cmd) {
		final PrintWriter out = _out;
		if (out == null)
			return;
		writer.execute(new Runnable() {
			public void run() {
				out.print(cmd);
				out.flush();
			}
		});
	}
}
