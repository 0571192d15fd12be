/*
 * Gets a URL's HTTP status with a HEAD request, so no body is fetched, and logs the code before
 * returning it.
 */
package com.evtetec.SPP2;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkManager {
	private String TAG = "SPP2Log";
	private Context context;

	public NetworkManager(Context context) {
		this.context = context;
	}

	/** HTTP status code of the url (asked with HEAD). */
	public int getHttpCode(String url) throws IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
		urlConnection.setRequestMethod("HEAD");
		try {
			int code = urlConnection.getResponseCode();
			Log.d(TAG, "HTTP " + code + " " + url);
			return code;
		} finally {
			// Runs whether getResponseCode returns or throws its IOException, so the connection is
			// closed either way.
			urlConnection.disconnect();
		}
	}
}
