/*
 * Boot screen that lets the game start only after a separate base app confirms the user's
 * membership. boot checks in order: network, base app installed, then membership. Each failure
 * ends in onDisneyBootFailed. A missing base app can be downloaded instead. The membership check
 * starts the base app's activity for a result. The owning activity must pass results to
 * onIntentResultReceived. An install result reruns boot. A membership result succeeds only for two
 * user statuses. The static methods act on the activity of the most recently constructed view.
 */
package jp.co.evtetec.apps.paid_b.wmwaterapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import com.evtetec.SPP2.CallDownloadBaseApp;
import com.evtetec.SPP2.ParamCodeConsts;
import com.evtetec.SPP2.UserStatus;
import com.evtetec.WMW_TMobile.R;

/**
 * ディズニー共通ブートビュー
 * ベースアプリ(ディズニーマーケット)の有無と会員状態を確認してからゲームを起動する
 */
public class WMWDisneyBootView extends View {
	private static final String TAG = "WMW";
	private static final String BASE_APP_PACKAGE = "jp.co.evtetec.apps.base.disneymarketapp";
	private static final String BASE_APP_ACTIVITY = BASE_APP_PACKAGE + ".actBase";
	private static final String APP_DISNEYMARKET_APPID = "010";
	private static final int REQUEST_CHECK_USER = 1;
	private static final int REQUEST_INSTALL_BASE_APP = 2;

	/** ベースアプリのダウンロード元 */
	public static String urlBaseApp = "https://dl.disneymarket.example:8081/DisneyMarketApp.apk";
	/** ベースアプリが返す会員状態 (UserStatus) */
	public static final String RESULT_USER_STATUS = "resultUserStatus";

	/**
	 * Static so the static helpers can reach it; set by each constructor, so
	 * getStarActivityForResult needs a view built first.
	 */
	private static WMWActivity _activity;

	public WMWDisneyBootView(WMWActivity activity) {
		super(activity);
		_activity = activity;
		this.setBackgroundResource(R.drawable.bg_default);
		activity.setContentView(this);
		// Runs after setContentView so any dialog appears over this view.
		this.boot();
	}

	private void boot() {
		if (!_activity.isConnectedToNetwork()) {
			new AlertDialog.Builder(_activity)
				.setTitle(R.string.error_title)
				.setMessage(R.string.no_connection_error)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						_activity.onDisneyBootFailed();
					}
				})
				.show();
		} else if (!isBaseAppInstalled()) {
			new AlertDialog.Builder(_activity)
				.setMessage(R.string.want_to_download)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// This view only waits; a later result for REQUEST_INSTALL_BASE_APP reruns
						// boot.
						CallDownloadBaseApp download = new CallDownloadBaseApp();
						download.context = _activity;
						download.execute();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						_activity.onDisneyBootFailed();
					}
				})
				.show();
		} else {
			// ベースアプリに会員状態の確認を依頼する
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			// The base app reads the function code from argFunc and the shortened app id from
			// argAppId.
			intent.putExtra("argFunc", ParamCodeConsts.GetPaymentInfo);
			intent.putExtra("argAppId", getAppId());
			// An explicit component, so only the base app's activity receives the request.
			intent.setComponent(new ComponentName(BASE_APP_PACKAGE, BASE_APP_ACTIVITY));
			_activity.startActivityForResult(intent, REQUEST_CHECK_USER);
		}
	}

	private boolean isBaseAppInstalled() {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which means
			// the base app is not installed.
			_activity.getPackageManager().getPackageInfo(BASE_APP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// ManifestのAppIdから先頭3文字を除いたもの (メニューと同じ)
	private String getAppId() {
		// Kept when the package lookup fails.
		String appId = "010600064"; //Default値
		try {
			final String app_id = _activity.getPackageManager().getApplicationInfo(_activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("AppId");
			// Drops as many leading characters as APP_DISNEYMARKET_APPID has, three; for example,
			// "0109999" becomes "9999".
			appId = app_id.substring(APP_DISNEYMARKET_APPID.length());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appId;
	}

	public void onIntentResultReceived(int reqCode, int resCode, Intent data) {
		// Any result code from the installer reruns the full check, starting again with the
		// network.
		if (reqCode == REQUEST_INSTALL_BASE_APP) {
			// インストーラから戻ったら最初から確認し直す
			this.boot();
		} else if (reqCode == REQUEST_CHECK_USER) {
			// A cancelled result, missing data or a missing extra all give 0, which fails.
			int status = (resCode == Activity.RESULT_OK && data != null) ? data.getIntExtra(RESULT_USER_STATUS, 0) : 0;
			Log.i(TAG, "user status: " + status);
			if (status == UserStatus.U300YEN || status == UserStatus.U500YEN) {
				_activity.onDisneyBootSucceeded();
			} else {
				_activity.onDisneyBootFailed();
			}
		}
	}

	/** インストーラなど他のアクティビティを結果待ちで起動する */
	public static void getStarActivityForResult(Intent intent) {
		// Uses REQUEST_INSTALL_BASE_APP so the returned result makes onIntentResultReceived run
		// boot again.
		_activity.startActivityForResult(intent, REQUEST_INSTALL_BASE_APP);
	}

	/** コンテンツアプリを終了する (ベースアプリのバージョンアップ時) */
	public static void getFinishContentApp() {
		if (_activity != null) {
			_activity.finish();
		}
	}
}
