/*
 * Stand-in for the Android part of Dropbox's SDK v1, which no registry serves. Dropbox's sign-in
 * is a service these machines can't reach, so startAuthentication grants a key pair made here
 * instead of opening the sign-in page. Everything after it runs on the served SDK (DropboxAPI,
 * its ChunkedUploader and AbstractSession).
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession extends AbstractSession {
	private AccessTokenPair granted;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type);
	}

	/** The sign-in the user would finish in Dropbox's page, granted at once. */
	public void startAuthentication(Context context) {
		granted = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
	}

	public boolean authenticationSuccessful() {
		return granted != null;
	}

	public String finishAuthentication() throws IllegalStateException {
		if (granted == null)
			throw new IllegalStateException("no sign-in was started");
		setAccessTokenPair(granted);
		granted = null;
		return getAccessTokenPair().key;
	}
}
