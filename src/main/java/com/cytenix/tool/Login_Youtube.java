/*
 * Logs in to YouTube through the GData YouTubeService in the constructor, leaving 0 or -1 in
 * result_int and a message in result_str.
 */
package com.cytenix.tool;

import android.util.Log;

import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.util.AuthenticationException;

public class Login_Youtube {
	private final String clientID = "YOUR_CLIENT_ID";
	private final String developer_key = "YOUR_DEVELOPER_KEY";

	public String result_str = "";
	public int result_int = -1;

	public Login_Youtube(String username, String password) {
		YouTubeService service = new YouTubeService(clientID, developer_key);
		try {
			service.setUserCredentials(username, password);
			result_str = "Login Youtube success!!!";
			result_int = 0;
		} catch (AuthenticationException e) {
			// The failure message carries the exception text after a "1. " prefix.
			result_str = "1. " + e.getMessage();
			result_int = -1;
			String tag="err";
			Log.e(tag,"1. Login_Youtube.java failed!!! " + e.getMessage());
		}
	}
}
