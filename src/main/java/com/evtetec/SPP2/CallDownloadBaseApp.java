/*
 * Downloads an APK from the boot view's base-app URL into the app's files directory in the
 * background, then opens it with the package installer. onPreExecute shows a non-cancelable
 * progress dialog and doInBackground runs runDownload, which sets flagDownload only after the
 * whole file is written. onPostExecute then either starts the install or shows an alert whose
 * button finishes the activity. The context field must be set to a WMWActivity before execute,
 * since the dialogs and the failure path use it.
 */
package com.evtetec.SPP2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.evtetec.apps.paid_b.wmwaterapp.WMWActivity;
import jp.co.evtetec.apps.paid_b.wmwaterapp.WMWDisneyBootView;

public class CallDownloadBaseApp extends AsyncTask<Object, Object, Object> {
	private String TAG = "SPP2Log";
	ProgressDialog dialog;
	public Context context;
	private int timeout = 10000;
	private boolean flagDownload = false;

	public int requestCode;

	@Override
	protected void onPreExecute() {
		
		// progress is static, so it is reset here so that a value left by an earlier run cannot
		// hold back dialog updates.
		progress = 0;
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage("Downloading DisneyMarket...");
		dialog.setCancelable(false);
		dialog.show();
		super.onPreExecute();
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		runDownload();
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		dialog.cancel();
		// flagDownload stays false on a zero or unknown content length and on any IOException, and
		// either case leads here to the alert.
		if (flagDownload) {
			runInstall();
		} else {
			Log.d(TAG, "Download BaseApp Error");
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("インターネットに接続できません");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							((WMWActivity) context).finish();
						}
					});
			builder.show();
		}
	}

	public void runInstall() {
		// The file name is the last slash-separated URL segment, e.g. .../apps/base.apk gives
		// base.apk, the same name runDownload saved the file under.
		String[] params = WMWDisneyBootView.urlBaseApp.split("/");
		String fileName = params[params.length - 1];

		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.parse("file://" + "/data/data/jp.co.evtetec.apps.paid_b.wmwaterapp/files" + "/"
						+ fileName), "application/vnd.android.package-archive");

		WMWDisneyBootView.getStarActivityForResult(intent);
	}

	public void runDownload() {
		String srcurl = WMWDisneyBootView.urlBaseApp;
		Log.d(TAG, srcurl);
		int count = 0;
		long startTime = System.currentTimeMillis();
		try {
			NetworkManager ntm = new NetworkManager(context);
			ntm.getHttpCode(srcurl);
			URL url = new URL(srcurl);
			String[] params = srcurl.split("/");
			String fileName = params[params.length - 1];
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			String src = context.getFilesDir().getAbsolutePath() + "/"
					+ fileName;
			Log.d(TAG, "src: " + src);

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(false);

			Log.d(TAG, "connect...");

			urlConnection.connect();

			int lengthOfFile = urlConnection.getContentLength();
			Log.d(TAG, "lengthSize " + lengthOfFile);
			// A missing (-1) or zero length ends the download, since the buffer is sized from it.
			if (lengthOfFile <= 0) {
				urlConnection.disconnect();
				flagDownload = false;
				return;
			}

			// The whole file is held in one buffer. The two spare bytes keep the last read asking
			// for at least one byte, so it can return -1 at end of stream instead of 0.
			int bufferSize = lengthOfFile + 2; // add 2 byte
			Log.d(TAG, "download BaseApp from url:" + url);
			Log.d(TAG, "download begining.....");
			byte[] mybytearray = new byte[bufferSize];

			BufferedInputStream is = new BufferedInputStream(
					urlConnection.getInputStream());
			// World-readable so the package installer can open the APK
			FileOutputStream fos = context.openFileOutput(fileName,
					Context.MODE_WORLD_READABLE);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			int bytesRead = is.read(mybytearray, 0, mybytearray.length);
			int current = count = bytesRead;
			int progress_temp = -1;

			do {
				bytesRead = is.read(mybytearray, current,
						(mybytearray.length - current));
				Log.d(TAG, bytesRead + "");
				if (bytesRead >= 0) {
					current = current + bytesRead;
					count += bytesRead;
				}

				// The 100L makes the product a long, so large files cannot overflow an int; e.g.
				// 350000 of 1000000 bytes gives 35. The dialog moves only at multiples of ten and
				// only when the value has changed.
				progress_temp = (int) ((count * 100L) / lengthOfFile);
				if ((progress_temp % 10) == 0) {
					if (progress != progress_temp) {
						progress = progress_temp;
						dialog.setProgress(progress);
					}
				}
			} while (bytesRead > -1);

			Log.d(TAG, "current " + current);
			// Bytes reach the file only after the stream has ended.
			bos.write(mybytearray, 0, current);
			bos.flush();
			bos.close();
			urlConnection.disconnect();
			flagDownload = true;
			Log.d(TAG,
					"download ready in "
							+ ((System.currentTimeMillis() - startTime) / 1000)
							+ " sec ");
			return;
		} catch (IOException e) {
			Log.d(TAG, "Disconnect.....");
			Log.d(TAG, "Error: " + e);
			((WMWActivity) context).finish();
			return;
		}
	}

	public static int progress = 0;
}
