/*
 * Stand-in for the SessionEvents of Facebook's SDK samples, in no served package: tells the
 * registered listeners how a sign-in ended.
 */
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

public class SessionEvents {
	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

	public interface AuthListener {
		public void onAuthSucceed();
		public void onAuthFail(String error);
	}

	public interface LogoutListener {
		public void onLogoutBegin();
		public void onLogoutFinish();
	}

	public static synchronized void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static synchronized void onLoginSuccess() {
		for (AuthListener listener : authListeners)
			listener.onAuthSucceed();
	}

	public static synchronized void onLoginError(String error) {
		for (AuthListener listener : authListeners)
			listener.onAuthFail(error);
	}
}
