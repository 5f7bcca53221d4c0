/*
 * Fetches a device's HTML file listing over HTTP, takes file names from its checkbox lines and
 * downloads queued files one at a time into a local folder, making a thumbnail for each.
 * get_cyteNix_filelist and deleteFile both replace filename and then call getStatus, which
 * rebuilds status from the database of pending downloads, refills the queue and starts the
 * download thread if none is running. The thread marks a file 2 while downloading, retries
 * downloadFile, then marks it 0 and drops its database row, messaging the handler so a view can
 * refresh. Each change to the queue happens while holding a spin flag.
 */
package com.cytenix.tool;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.cytenix.A3_PlaybackModeActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import velbetor.lib.Unity;

/**
 * Tracks the file names listed by the device page, a status per name in the same order, and a
 * queue drained by one background download thread. A new listing or status is built in a list of
 * its own and then replaces the old one, so a list already handed to a view never changes size.
 */
public class Get_File_from_HTTPRequest {
	public volatile List<String> filename = new ArrayList<String>();
	public volatile List<Integer> status = new ArrayList<Integer>();
	/**
	 * Names waiting to download, taken from the front, so they download in the order added.
	 */
	public List<String> downloadQueue = new ArrayList<String>();
	private volatile boolean downloadQueue_lock = false;
	private MyDatabase db = null;
	private Thread downloadThread = null;
	/**
	 * Last path segment of the URL being downloaded, or empty when idle; getStatus reports this
	 * name as 2 and does not queue it again.
	 */
	private String nowDownloadName = "";
	private ProgressUI progressUI = null;
	private final Handler handler;
	private String recentPath = "";
	private String thumbnailPath = "";
	private String sRecordDownloadUrl = "";
	/**
	 * Built as recentPath + "tmp" with no separator, so it is a subfolder only when recentPath
	 * ends in one.
	 */
	private File tmpFileDir;

	public Get_File_from_HTTPRequest(Context context, Handler handler, String recentPath, String thumbnailPath, String sRecordDownloadUrl) {
		this.handler = handler;
		this.recentPath = recentPath;
		tmpFileDir = new File(recentPath + "tmp");
		if (tmpFileDir != null && !tmpFileDir.exists()) {
			tmpFileDir.mkdirs();
		}
		this.thumbnailPath = thumbnailPath;
		this.sRecordDownloadUrl = sRecordDownloadUrl;
		db = new MyDatabase(context);
	}

	/**
	 * A listed name gets the STATUS of its database row, or 0 if it has none, and a row that
	 * matches is queued again without writing the database. Example: filename [a, b, c], a row for
	 * b with status 1, c downloading: status becomes [0, 1, 2] and the queue holds [b].
	 */
	public void getStatus() {
		List<Map<String, Object>> downloadList = db.getList();
		List<String> filename = this.filename;
		List<Integer> status = new ArrayList<Integer>();
		// Emptied first because the loop below queues every matching row again; without this each
		// call would add duplicates.
		clearDownloadQueue();
		String name = "";
		String db_name = "";
		for (int i = 0; i < filename.size(); i++) {
			int s = 0;
			name = filename.get(i);
			for (int j = 0; j < downloadList.size(); j++) {
				Map<String, Object> obj = downloadList.get(j);
				db_name = (String) obj.get("NAME");
				// The running download is not queued again; its row still exists until it
				// finishes, so queuing it would download it a second time.
				if (name.equals(db_name) && !name.equals(nowDownloadName)) {
					s = (Integer) obj.get("STATUS");
					addDownloadFileToQueue((String) obj.get("NAME"), false);
					break;
				}
			}
			if (nowDownloadName.equals(name)) {
				s = 2;
			}
			status.add(s);
		}
		this.status = status;
		// Does nothing if a thread is already draining the queue.
		createDownloadThread();
	}

	public void clearDownloadQueue() {
		downloadQueueLock();
		downloadQueue.clear();
		downloadQueueUnlock();
	}

	/**
	 * Returns 0 on success, otherwise the HTTP response code or 408. filename is replaced even
	 * after a failure, which leaves it empty.
	 */
	public int get_cyteNix_filelist(String url) {
		// Stays 408 when the server answers with a code other than 200 and nothing throws.
		int result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		HttpURLConnection urlCon = null;
		List<String> filename = new ArrayList<String>();
		try {
			URL feedUrl = new URL(url);
			urlCon = (HttpURLConnection) feedUrl.openConnection();
			urlCon.setConnectTimeout(60000);
			// The 3 s limit applies to each read, not to the whole page.
			urlCon.setReadTimeout(3000);
			urlCon.setRequestMethod("GET");
			urlCon.connect();
			if (urlCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = urlCon.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is), 100 * 1024);
				String s = null, s1 = null;
				for (s = reader.readLine(); s != null; s = reader.readLine()) {
					// A line containing checkbox name="CLIP01.MOV" yields CLIP01.MOV: the text
					// starts six characters after "name=", past the opening quote, and ends at the
					// next quote.
					if (s.contains("checkbox name")) {
						s1 = s.substring(s.indexOf("name=") + 6);
						int ret = s1.indexOf("\"");
						s1 = s1.substring(0, ret);
						filename.add(s1);
					}
				}
				is.close();
				result = 0;
			}
		} catch (SocketTimeoutException e) {
			result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		} catch (IOException e) {
			if (urlCon != null)
				try {
					// The response code is asked for again; if that also fails the result falls
					// back to 408.
					result = urlCon.getResponseCode();
				} catch (IOException e1) {
					e1.printStackTrace();
					result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				}
			e.printStackTrace();
		}
		// Also closes the stream and connection when a read failed.
		if (urlCon != null)
			urlCon.disconnect();
		this.filename = filename;
		// Runs after a failure too, so status is rebuilt to match the empty list.
		getStatus();
		return result;
	}

	/**
	 * Waits in 10 ms steps until the flag is clear, then takes it. Only one thread at a time waits
	 * here, so the check and the set can't interleave; the unlock needs no monitor.
	 */
	private synchronized void downloadQueueLock() {
		while (downloadQueue_lock) {
			SystemClock.sleep(10);
		}
		downloadQueue_lock = true;
	}

	/**
	 * The flag is volatile, so the spinning waiter in downloadQueueLock sees this write.
	 */
	private void downloadQueueUnlock() {
		downloadQueue_lock = false;
	}

	/**
	 * With addDB true the name is also stored with status 1, so a later getStatus shows it and
	 * queues it again.
	 */
	public void addDownloadFileToQueue(String name, boolean addDB) {
		downloadQueueLock();
		downloadQueue.add(name);
		if (addDB) {
			db.addList(name, 1);
		}
		downloadQueueUnlock();
	}

	/**
	 * downloadThread is null only when no thread runs; run sets it back to null once the queue is
	 * empty.
	 */
	private void createDownloadThread() {
		if (downloadThread == null) {
			downloadThread = new Thread() {
				@Override
				public void run() {
					while (downloadQueue.size() > 0) {
						downloadQueueLock();
						// getStatus may have emptied the queue since the size check.
						String name = downloadQueue.isEmpty() ? null : downloadQueue.remove(0);
						downloadQueueUnlock();
						if (name == null)
							break;
						String url = sRecordDownloadUrl + name;
						// The local name is lowercased: "Clip01.MOV" is saved as recentPath +
						// "/clip01.mov".
						String filepath = recentPath + "/" + name.toLowerCase();
						// A name whose path resolves outside recentPath is not downloaded, but is
						// still marked 0 and removed from the database below.
						boolean insideRecentPath = isInsideRecentPath(new File(filepath));
						// Each lookup reads the lists once, as a new listing may replace them.
						List<String> filename = Get_File_from_HTTPRequest.this.filename;
						List<Integer> status = Get_File_from_HTTPRequest.this.status;
						int location = -1;
						for (int i = 0; i < filename.size(); i++) {
							if (name.equals(filename.get(i))) {
								location = i;
								break;
							}
						}
						// Checked against status too, because a new listing may have replaced
						// filename before status was rebuilt.
						if (0 <= location && location < status.size()) {
							status.set(location, 2);
							handler.sendEmptyMessage(A3_PlaybackModeActivity.NOTIFY_REMOTE_ADAPTER);
						}
						int result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
						// Up to 30 attempts with 500 ms between them, about 15 s of pauses at
						// most.
						int retryTimer = 30;
						if (insideRecentPath) {
							do {
								result = downloadFile(url, filepath);
								SystemClock.sleep(500);
							} while (result != 0 && --retryTimer > 0);
						}
						// Read again because a listing may have arrived during the download and
						// moved or removed the name.
						filename = Get_File_from_HTTPRequest.this.filename;
						status = Get_File_from_HTTPRequest.this.status;
						location = -1;
						for (int i = 0; i < filename.size(); i++) {
							if (name.equals(filename.get(i))) {
								location = i;
								break;
							}
						}
						if (0 <= location && location < status.size()) {
							// Set to 0 whether or not the download succeeded; the next item's
							// message or the final one refreshes the view.
							status.set(location, 0);
						}
						// The row is removed even after a failure, so getStatus will not queue
						// this file again.
						db.delList(name);
					}
					handler.sendEmptyMessage(A3_PlaybackModeActivity.NOTIFY_REMOTE_ADAPTER);
					downloadThread = null;
				}
			};
			downloadThread.start();
		}
	}

	public void setProgressUI(ProgressUI progressUI) {
		this.progressUI = progressUI;
		// init runs at once, so passing null throws a NullPointerException.
		this.progressUI.init();
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first; the trailing
	 * separator keeps "/rec" from matching "/recent/x".
	 */
	private boolean isInsideRecentPath(File file) {
		try {
			String base = new File(recentPath + "/").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Makes one attempt; the caller retries. Also sets nowDownloadName for the duration and drives
	 * progressUI.
	 */
	public int downloadFile(String url, String filename) {
		int error_code = 0;
		// result: 0 done, 400 local file could not be opened, 408 timeout or
		// incomplete download, otherwise the HTTP response code
		int result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		long total_size = 0;
		long count_size = 0;
		HttpURLConnection urlCon = null;
		File myfile = new File(filename);
		nowDownloadName = url.substring(url.lastIndexOf("/") + 1);
		if (progressUI != null) {
			// Started with a maximum of 0 because the length is not known until the server
			// replies.
			progressUI.start(0, nowDownloadName);
		}
		try {
			URL feedUrl = new URL(url);
			urlCon = (HttpURLConnection) feedUrl.openConnection();
			urlCon.setConnectTimeout(60000);
			urlCon.setReadTimeout(30000);
			urlCon.setRequestMethod("GET");
			urlCon.connect();
			error_code = urlCon.getResponseCode();
			if (error_code == HttpURLConnection.HTTP_OK) {
				InputStream is = urlCon.getInputStream();
				byte[] bytes = new byte[100 * 1024];
				int read = -1;
				OutputStream out = null;
				// getContentLength gives -1 when the server sends no length; the counts then never
				// match and the attempt ends as 408.
				total_size = urlCon.getContentLength();
				if (progressUI != null) {
					progressUI.start((int) total_size, nowDownloadName);
				}
				try {
					// Data goes to one shared temporary file and is copied to the destination only
					// when complete. A failed copy counts as a local file that could not be written.
					File f = new File(tmpFileDir, "tmpFile");
					out = new FileOutputStream(f);
					while ((read = is.read(bytes)) > 0) {
						out.write(bytes, 0, read);
						count_size += read;
						if (progressUI != null) {
							progressUI.process((int) count_size);
						}
					}
					out.flush();
					out.close();
					if (total_size == count_size) {
						try {
							Unity.copyFile(f, myfile);
							result = 0;
						} catch (Exception e) {
							e.printStackTrace();
							myfile.delete();
							result = HttpURLConnection.HTTP_BAD_REQUEST;
						}
					} else {
						if (f.exists()) {
							f.delete();
						}
						result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
					}
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					result = HttpURLConnection.HTTP_BAD_REQUEST;
				} catch (IOException e) {
					e.printStackTrace();
					result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				}
				if (out != null)
					out.close();
				is.close();
			} else {
				result = error_code;
			}
		} catch (SocketTimeoutException e) {
			result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		} catch (IOException e) {
			if (urlCon != null)
				try {
					result = urlCon.getResponseCode();
				} catch (IOException e1) {
					e1.printStackTrace();
					result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				}
			e.printStackTrace();
		}
		if (urlCon != null) {
			urlCon.disconnect();
		}

		// Removes a destination file left over when the byte counts differ, for example when no
		// length was sent.
		if (total_size != count_size && myfile.exists()) {
			myfile.delete();
		}

		// A ".jpg" name gets an image thumbnail; any other name is treated as video.
		if (result == 0 && error_code == HttpURLConnection.HTTP_OK && total_size == count_size) {
			if (myfile.getName().toLowerCase().endsWith(".jpg")) {
				Unity.createThumbnail(myfile.getAbsolutePath(), thumbnailPath);
			} else {
				Unity.createVideoThumbnail(myfile.getAbsolutePath(), thumbnailPath);
			}
		}
		if (progressUI != null) {
			progressUI.end();
		}
		// Cleared so getStatus stops reporting this name as 2.
		nowDownloadName = "";
		return result;
	}

	public interface ProgressUI {
		public void init();

		public void start(int max, String msg);

		public void process(int p);

		public void end();

	}

	/**
	 * Posts a multipart form with one field valued "on" per name in data plus an empty upfile
	 * field, and reads the reply page the same way as a listing.
	 */
	public int deleteFile(String url, List<String> data) {

		int result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		HttpURLConnection urlCon = null;
		try {
			String urlData = "";
			String boundary = "---------------------------8254064186141790461517295773";
			String CR = "\r\n";
			for (int i = 0; i < data.size(); i++) {
				urlData += "--" + boundary + CR;
				urlData += "Content-Disposition: form-data; name=\"" + data.get(i) + "\"" + CR;
				urlData += CR;
				urlData += "on" + CR;
			}
			urlData += "--" + boundary + CR;
			urlData += "Content-Disposition: form-data; name=\"upfile\"" + CR + CR;
			urlData += CR;
			urlData += "--" + boundary + "--" + CR;
			URL feedUrl = new URL(url);
			urlCon = (HttpURLConnection) feedUrl.openConnection();
			urlCon.setConnectTimeout(60000);
			urlCon.setReadTimeout(3000);
			urlCon.setDoOutput(true);
			urlCon.setDoInput(true);
			urlCon.setRequestMethod("POST");
			urlCon.setRequestProperty("Referer", url);
			urlCon.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			urlCon.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
			urlCon.setRequestProperty("Accept-Language", "zh-tw,en-us;q=0.7,en;q=0.3");
			urlCon.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The character count equals the byte count because writeBytes writes only the low
			// byte of each character.
			urlCon.setRequestProperty("Content-Length", String.valueOf(urlData.length()));
			DataOutputStream dataOS = new DataOutputStream(urlCon.getOutputStream());
			dataOS.writeBytes(urlData);
			dataOS.flush();
			dataOS.close();

			int error_code = urlCon.getResponseCode();
			if (error_code == HttpURLConnection.HTTP_OK) {
				List<String> filename = new ArrayList<String>();
				InputStream is = urlCon.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is), 100 * 1024);
				String s = null, s1 = null;
				for (s = reader.readLine(); s != null; s = reader.readLine()) {
					if (s.contains("checkbox name")) {
						s1 = s.substring(s.indexOf("name=") + 6);
						int ret = s1.indexOf("\"");
						s1 = s1.substring(0, ret);
						filename.add(s1);
					}
				}
				is.close();
				// Unlike a listing, filename is replaced only on a 200 reply; otherwise the old
				// list stays, though getStatus still runs.
				this.filename = filename;
				result = 0;
			}
		} catch (SocketTimeoutException e) {
			result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		} catch (IOException e) {
			if (urlCon != null)
				try {
					result = urlCon.getResponseCode();
				} catch (IOException e1) {
					e1.printStackTrace();
					result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				}
			e.printStackTrace();
		}
		if (urlCon != null)
			urlCon.disconnect();
		getStatus();
		return result;
	}
}
