/*
 * Hosts the game as an Android activity that first holds a boot view and only later swaps in the
 * game view, moved forward by onDisneyBootSucceeded or ended by onDisneyBootFailed. Lifecycle
 * callbacks, window focus and the boot callback share the flags isRunning, hasFocus and
 * gamePaused, so onGameResume and onGamePause fire once per state change and only while a game
 * view exists. An FMOD audio device is started and stopped alongside that view. Public helpers
 * expose a per-install random ID, app version, display size, locale, network state and URL
 * opening, and an options menu launches another package's activity.
 */
package jp.co.evtetec.apps.paid_b.wmwaterapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.evtetec.DMO.DMOAnalyticsEngine;
import com.evtetec.SPP2.ParamCodeConsts;
import com.evtetec.common.BaseActivity;
import com.evtetec.common.WMWView;

import java.util.Locale;
import java.util.UUID;

import org.fmod.FMODAudioDevice;

/**
 * メインアクティビティ
 */
public class WMWActivity extends BaseActivity {
	/**
	 * Key under which the generated installation ID is stored in this activity's private
	 * preferences; changing it makes existing installs generate a new ID.
	 */
	private static final String PREFS_INSTALLATION_ID = "installationId";
	/**
	 * Non-null only during the boot phase; switchToGameView clears it, which is how onKeyDown and
	 * onActivityResult tell the two phases apart.
	 */
	private WMWDisneyBootView _disneyBootView;
	private String installationId; /* インストール毎のユニークID */

	static {
		// Loads the native FMOD library when the class is initialised, before the constructor
		// creates an FMODAudioDevice.
		System.loadLibrary("fmodex");
	}

	/**
	 * Because this is true, every `!DISNEY_BASE_APP_ENABLED ||` test below reduces to its
	 * parenthesised focus and running condition.
	 */
	private static final boolean DISNEY_BASE_APP_ENABLED = true;

	// Member variables
	private boolean isRunning = false;
	private boolean hasFocus = false;
	/**
	 * Starts true so that the first resume path, whichever of boot success, onResume or focus gain
	 * comes last, is the one that calls onGameResume.
	 */
	private boolean gamePaused = true;
	/**
	 * Started in onStartBody and onResume and stopped in onPause and onStop, in each case only
	 * when a game view exists.
	 */
	private FMODAudioDevice _audioDevice;
	/**
	 * Fixed name returned by the getPackageName override and used for the version lookup and the
	 * menu's metadata lookup.
	 */
	private String _activityPackageName;

	public static boolean register = true;

	// Messaging and threading support
	private Handler _handler = new MessageHandler();
	private Thread _uiThread;

	// Constructor
	public WMWActivity() {
		_uiThread = Thread.currentThread();
		_audioDevice = new FMODAudioDevice();
		_activityPackageName = "jp.co.evtetec.apps.paid_b.wmwaterapp";
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Mode 0 is private mode; an empty stored value means no ID yet, so a random UUID is made
		// once and committed synchronously, and later launches reuse it.
		final SharedPreferences prefs = this.getPreferences(0);
		this.installationId = prefs.getString(PREFS_INSTALLATION_ID, "");
		if (this.installationId.length() == 0) {
			this.installationId = UUID.randomUUID().toString();
			final SharedPreferences.Editor prefEdit = prefs.edit();
			prefEdit.putString(PREFS_INSTALLATION_ID, this.installationId);
			prefEdit.commit();
		}

		// タイトルなし・フルスクリーンで表示
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Only the boot view object is created here; the content view is set later by
        // switchToGameView, so the window feature request above comes before any setContentView.
        switchToDisneyBootView();
	}

	/**
	 * ディズニー共通ブートビュー表示処理
	 */
    private void switchToDisneyBootView() {
		this._disneyBootView    = new WMWDisneyBootView(this);
		// Clearing _view keeps every lifecycle method from touching the game view or audio until
		// boot succeeds.
		this._view              = null;
	}

	/**
	 * ゲーム本体ビュー表示処理
	 */
	private void switchToGameView() {
		// From here on, back presses and activity results no longer reach the boot view.
		this._disneyBootView = null;
		this._view = new WMWView(this, _activityPackageName);

		final RelativeLayout layout  = new RelativeLayout(this);
		layout.addView(this._view);

		// ゲーム View を Activity のトップに設定
		this.setContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	}

	/**
	 * Builds the game view, starts audio, and resumes the game only if the activity is already
	 * running and focused; for example, with hasFocus false here, gamePaused stays true until
	 * onWindowFocusChanged(true) resumes it.
	 */
	public void onDisneyBootSucceeded() {
		this.switchToGameView();
		this.onStartBody();

		if (!DISNEY_BASE_APP_ENABLED ||
	         (hasFocus && isRunning)) {
			gamePaused = false;
			onGameResume();
		}
	}

	/**
	 * Also reached when back is pressed during the boot phase.
	 */
	public void onDisneyBootFailed() {
		this.finish();
	}

	/**
	 * Starts audio only once a game view exists, so onStart during the boot phase does nothing.
	 */
	private void onStartBody() {
		if (this._view != null) {
			this._audioDevice.start();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus is stored even during boot so onDisneyBootSucceeded can check it.
		this.hasFocus = hasFocus;
		if (this._view != null) {
			// Gaining focus while running and paused resumes; losing focus while running and
			// unpaused pauses; the gamePaused checks stop repeat calls for the same state.
			if (!DISNEY_BASE_APP_ENABLED ||
				(hasFocus && isRunning && gamePaused)) {
				gamePaused = false;
				onGameResume();
			}

			if (!DISNEY_BASE_APP_ENABLED ||
				(!hasFocus && isRunning && !gamePaused)) {
				gamePaused = true;
				onGamePause();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.onStartBody();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set before the check so a resume that arrives after focus was already gained still
		// resumes the game.
		isRunning = true;
		if (this._view != null) {
			this._view.onResume();
			_audioDevice.start();
			if (!DISNEY_BASE_APP_ENABLED ||
				(hasFocus && isRunning && gamePaused)) {
				gamePaused = false;
				onGameResume();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isRunning = false;
		if (this._view != null) {
			this._view.onPause();
			_audioDevice.stop();
			// Unlike the resume paths, pausing checks neither focus nor running state, only
			// whether the game is currently unpaused.
			if ( !gamePaused) {
				gamePaused = true;
				onGamePause();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this._view != null) {
			_audioDevice.stop();
		}
	}

	@Override
	protected void onDestroy() {
		Log.i("", "************destroyed");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: with a game view it goes to the inherited backKeyPressed,
		// during boot it finishes the activity, and other keys fall through to the superclass.
		boolean ret = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// [戻る]が押されたときの処理

	    	if (this._view != null) {
	    		this.backKeyPressed();
	    	}

	    	if (this._disneyBootView != null) {
	    		this.onDisneyBootFailed();
	    	}

			// このアプリのパッケージ名を取得
			getApplication().getPackageName();

			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back key-up is consumed as well, so the superclass never sees either half of a back
		// press.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// [戻る]が押されたときの処理

			ret = true;
		} else {
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}

	/** インストール毎のユニークID を取得する */
	public final String getInstallationId() {
		return this.installationId;
	}

	/**
	 * Returns the fixed name instead of the platform's, so getAppVersion and onOptionsItemSelected
	 * both look up that package.
	 */
	@Override
	public String getPackageName() {
		return _activityPackageName;
	}

	public boolean isConnectedToNetwork() {
		final ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// With no active network the result is false; a network still connecting counts as
		// connected.
		return (netInfo != null) && (netInfo.isConnectedOrConnecting());
	}

	public String getAppVersion() {
		final PackageManager manager = this.getPackageManager();
		// Kept when no package with the fixed name is found.
		String version = "Unknown";
        try {
            PackageInfo info = manager.getPackageInfo(_activityPackageName, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
	}

	public int getDisplayWidth() {
		final DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public int getDisplayHeight() {
		final DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	public float getDisplayWidthInMM() {
		final DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Pixels divided by horizontal dpi give inches, times 25.4 gives millimetres; for example
		// 1080 px at 432 dpi is 2.5 in, or 63.5 mm.
		final float widthInInches = metrics.widthPixels / metrics.xdpi;
		return widthInInches * 25.4f;
	}

	public float getDisplayHeightInMM() {
		final DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Same conversion along the vertical axis, using ydpi.
		final float heightInInches = metrics.heightPixels / metrics.ydpi;
		return heightInInches * 25.4f;
	}

    public String getLanguageCode() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }
    
    public String getCountryCode() {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }
    
	public void openURL(String URL){
	      final Intent intent = new Intent(Intent.ACTION_VIEW)
	                     .setData(Uri.parse(URL));
	      // startActivity throws ActivityNotFoundException if no installed app handles ACTION_VIEW
	      // for this URI.
	      startActivity(intent);

	}
    
	public void logEvent(final String name, final String context){
		// Posted to the UI thread; when called from another thread the event is logged later,
		// after this method returns.
		runOnUiThread(new Runnable(){
	            @Override
	            public void run() {
	              DMOAnalyticsEngine.logEvent(name, context);
	            }
	       });
	}

	public void setDisplayPercent(final float percent) {
		// The runnable reads _view when it runs on the UI thread, not when this method is called.
		runOnUiThread(new Runnable(){
	            @Override
	            public void run() {
	              WMWActivity.this._view.setSizeAsPercentOfOriginal(percent);
	            }
	       });
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// Results reach the boot view only during the boot phase; after the switch they go only to
		// the superclass.
		if (this._disneyBootView != null) {
			this._disneyBootView.onIntentResultReceived(reqCode, resCode, data);
		}
	}


    /**
     * Item IDs that onOptionsItemSelected maps to the argFunc code sent to the other package.
     */
    static final int MENU_TOP		= 0;
    static final int MENU_Membership	= 1;
    static final int MENU_Help		= 2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    menu.add(Menu.NONE, MENU_TOP, Menu.NONE, "ディズニーマーケット");
	    menu.add(Menu.NONE, MENU_Membership, Menu.NONE, "メンバー登録情報変更");
	    menu.add(Menu.NONE, MENU_Help, Menu.NONE, "ヘルプ");

		return(true);
	}
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// ベースアプリ起動
		final Intent intent = new Intent(Intent.ACTION_MAIN);

		// Function毎の設定
		String	appId = "010600064"; //Default値
		final String APP_DISNEYMARKET_APPID = "010";
		try
		{
			// The manifest metadata AppId loses its first three characters, the length of
			// APP_DISNEYMARKET_APPID, so an AppId of "0101234" yields "1234"; if the package
			// lookup fails, the default string is kept.
			final ApplicationInfo appinfo = this.getPackageManager().getApplicationInfo(this.getPackageName(),
		           PackageManager.GET_META_DATA);
			//Manifestから自分のAppIdを取得。
			final String app_id = appinfo.metaData.getString("AppId");
			//先頭3文字を除く。
			appId = app_id.substring(APP_DISNEYMARKET_APPID.length());
			Log.i("WMW", "********app id: " + appId);

		}
		catch (PackageManager.NameNotFoundException e) {
		   e.printStackTrace();
		}

		// Every item starts the same explicit activity with ACTION_MAIN and the same argAppId,
		// differing only in the argFunc code.
		switch (item.getItemId()) {
        case MENU_TOP:
    		//DMBaseへ情報を受け渡す
    		intent.putExtra("argFunc", ParamCodeConsts.Top);
    		intent.putExtra("argAppId", appId);
			intent.setComponent(new ComponentName("jp.co.evtetec.apps.base.disneymarketapp", "jp.co.evtetec.apps.base.disneymarketapp.actBase"));
    		startActivity(intent);
            break;
		case MENU_Membership:
    		//DMBaseへ情報を受け渡す
    		intent.putExtra("argFunc", ParamCodeConsts.MemberShip);
    		intent.putExtra("argAppId", appId);
			intent.setComponent(new ComponentName("jp.co.evtetec.apps.base.disneymarketapp", "jp.co.evtetec.apps.base.disneymarketapp.actBase"));
    		startActivity(intent);
    		break;
		case MENU_Help:
			//DMBaseへ情報を受け渡す
    		intent.putExtra("argFunc", ParamCodeConsts.Help);
    		intent.putExtra("argAppId", appId);
			intent.setComponent(new ComponentName("jp.co.evtetec.apps.base.disneymarketapp", "jp.co.evtetec.apps.base.disneymarketapp.actBase"));
    		startActivity(intent);
    		break;
		default:
            // Returning false lets the framework continue its own handling of unknown items.
            result = false;
            break;
		}

		return result;
	}    

	
	// Private types and inner classes
    private static class FinishActivityArgs {
    	/**
    	 * Marker type: MessageHandler finishes the activity only when a message's obj is an
    	 * instance of this class.
    	 */
    	public FinishActivityArgs() {
    	}
    }


    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that constructs
     * the activity; it ignores every message whose obj is not a FinishActivityArgs.
     */
    private class MessageHandler extends Handler {
    	@Override
    	public void handleMessage(Message msg) {
    		if (msg.obj != null && msg.obj instanceof FinishActivityArgs) {
    			finish();
    		}
    	}
    }
}
