package com.welteno.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welteno.mocha.NSDictionary;
import com.welteno.mocha.NSError;
import com.welteno.mocha.NSObject;
import com.welteno.mocha.NSString;
import com.welteno.mocha.NSStringEncoding;
import com.welteno.mocha.NSURL;
import com.welteno.mocha.support.Out;
import com.welteno.mocha.support.Selector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One call of a backend method: its parameters, and once sent, the backend's JSON reply ({"status":"ok", ...}).
 */
public class DMOBackendResponse extends NSObject {
	private final NSURL url;
	private final NSDictionary params;
	private volatile NSDictionary result;
	// set while a send is out: the queue's flush does not send the call again before its reply is back
	private volatile boolean sending;

	DMOBackendResponse(NSURL url, NSDictionary params) {
		this.url = url;
		this.params = params;
	}

	public NSDictionary _params() {
		return params;
	}

	/**
	 * The reply of the last send, null when none came.
	 */
	public NSDictionary result() {
		return result;
	}

	public boolean ok() {
		return result != null && "ok".equals(result.objectForKey("status"));
	}

	/**
	 * Sends the call on a background thread, then calls action on target with this response on the main thread.
	 * A call already out is not sent again.
	 */
	public void returnTargetAndAction(final Object target, final Selector action) {
		if (sending) {
			return;
		}
		sending = true;
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				result = send();
				mainHandler.post(new Runnable() {
					public void run() {
						sending = false;
						Out<NSError> error = new Out<NSError>();
						action.invokeWithError(error, target, DMOBackendResponse.this);
						if (error.hasValue()) {
							Log.e(getLogPrefix(), "Return action failed", error.getValue().getException());
						}
					}
				});
			}
		}).start();
	}

	private NSDictionary send() {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for (String key : params) {
				body.append(body.length() == 0 ? "" : "&").append(key).append('=');
				body.append(URLEncoder.encode(String.valueOf(params.objectForKey(key)), "UTF-8"));
			}
			connection = (HttpURLConnection)new URL(url.absoluteString()).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			String reply = NSString.convertStreamToStringWithStringEncoding(in, NSStringEncoding.UTF8);
			in.close();
			return NSString.JSONValue(reply);
		} catch (IOException e) {
			if (connection != null) {
				connection.disconnect();
			}
			Log.e(getLogPrefix(), "Call of " + params.objectForKey("method") + " failed", e);
			return null;
		}
	}
}
