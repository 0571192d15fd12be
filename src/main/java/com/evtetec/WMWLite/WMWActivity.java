/*
 * Hosts the game as a full-screen activity. On creation it stores a per-install random id, reads
 * store links and version text from manifest metadata, and builds a layout holding the game view
 * plus a banner parked just below the screen. Lifecycle and window-focus callbacks drive three
 * flags so the game resumes only when the activity is both running and focused, and pauses once
 * when either is lost, while the FMOD audio device follows start and stop. Methods called by the
 * game move ad, interstitial and analytics work onto the UI thread, and the ad listener slides the
 * banner in once a zone loads. Twitter and Facebook sharing use a Handler that exists only between
 * onResume and onPause, which polls for a screenshot file before sharing.
 */
package com.evtetec.WMWLite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.rentavik.lib.ui.RentavikView;
import com.rentavik.lib.ui.IRentavikAdListener;
import com.evtetec.DMO.DMOAnalyticsEngine;
import com.evtetec.common.BaseActivity;
import com.evtetec.common.Constants;
import com.evtetec.common.WMWView;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import org.fmod.FMODAudioDevice;

public class WMWActivity extends BaseActivity implements IRentavikAdListener{

	public static boolean register = true;
	static {System.loadLibrary("fmodex");}
	/**
	 * Preferences key under which the generated installation id is kept across launches.
	 */
	private static final String PREFS_INSTALLATION_ID = "installationId";
	private static String RENTAVIK_PUBLISHER_ID = "YOUR_RENTAVIK_PUBLISHER_ID";
	private String MAIN_MENU_ZONE_ID = "YOUR_MAIN_MENU_ZONE_ID";
	private String POST_GAME_ZONE_ID = "YOUR_POST_GAME_ZONE_ID";
	/**
	 * Set to 100 in onCreate; animateBanner uses it both as the slide distance in pixels and as
	 * the banner's offset from the bottom edge.
	 */
	private int bannerHeight;

    /**
     * gamePaused starts true so the first running-and-focused state triggers a resume. Every pause
     * or resume call below first checks and flips this flag, so resume and pause notifications
     * stay paired even when focus and lifecycle events interleave.
     */
    private boolean isRunning = false, hasFocus = false, gamePaused = true;
    /**
     * Finishes the activity when a message whose obj is a FinishActivityArgs reaches it.
     */
    private Handler _handler = new MessageHandler();
    private Thread _uiThread = Thread.currentThread();
    private FMODAudioDevice _audioDevice = new FMODAudioDevice();
    private RentavikView mBanner, mInterstitial;
    
    private boolean didShowInterstitial = false, didInitAdView = false, willPrecacheAds=false;
    /**
     * mZoneId is the zone of the banner last shown by didLoad; mPreZoneId is the zone most
     * recently requested, and didLoad promotes it to mZoneId.
     */
    private String mZoneId = "", mPreZoneId =""; 
    /**
     * Message codes for shareHandler; WAIT has no handler case and is queued only so
     * hasMessages(WAIT) blocks new shares for a while.
     */
    private final int SHARE_TO_FACEBOOK = 0, SHARE_TO_TWITTER = 1, WAIT = 2;
    private Context mContext = this;
    private String mMessage;
    private String mTitle;
    /**
     * Number of screenshot polls made for the current tweet, reset by sendTweet.
     */
    private int shareChecks;
    private Handler shareHandler = null;
    private String installationId;
    private String _activityPackageName;

	/**
	 * The fixed package name is passed to WMWView, returned by the getPackageName override and
	 * used to look up the version name.
	 */
	public WMWActivity() {
		_activityPackageName = "com.evtetec.WMWLite";
	}
	
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	// create and store an installation id on first run
    	SharedPreferences prefs = getPreferences(0);
    	// An empty default marks a first run with no stored id.
    	installationId = prefs.getString(PREFS_INSTALLATION_ID,"");
        bannerHeight = 100;
    	if (installationId.length() == 0) {
    	    installationId = UUID.randomUUID().toString();
    	    SharedPreferences.Editor prefEdit = prefs.edit();
    	    prefEdit.putString(PREFS_INSTALLATION_ID, installationId);
    	    // commit writes synchronously, so the id is persisted before setup continues.
    	    prefEdit.commit();
    	}

        // Window features must be requested before any content view is set, which happens in
        // switchToGameView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setDataFromManifest();
        
        switchToGameView();
    }
    
    /**
     * Each call builds a new layout, game view, banner and interstitial and replaces the content
     * view. onCreate calls it, and onDisneyBootSucceeded calls it again, which discards the
     * earlier views.
     */
    private void switchToGameView() {
        _view = new WMWView(this, _activityPackageName);
        LayoutParams paramsf = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        _view.setLayoutParams(paramsf);
        RelativeLayout layout = new RelativeLayout( this );
        layout.addView(_view);

        // add banner
        mBanner = new RentavikView(this);
        mBanner.setRentavikViewId("banner");
        mBanner.setRentavikAdListener(this);
        mBanner.setPublisherId(RENTAVIK_PUBLISHER_ID);
        didInitAdView = true;
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // A top margin equal to the display height places the banner just below the visible area
        // until animateBanner moves it.
        params.setMargins(0,getDisplayHeight(),0,0);
        layout.addView(mBanner, params);
        mBanner.setVisibility(View.GONE);
    	// The banner's clickable flag doubles as the "banner is on screen" marker that showAds,
    	// hideAds and didLoad test.
    	mBanner.setClickable(false);
    	mBanner.setDefaultSessionLife(15);
        
        //add interstitial
        mInterstitial = new RentavikView(this);
        mInterstitial.setPublisherId(RENTAVIK_PUBLISHER_ID);
        mInterstitial.setZoneId("YOUR_LAUNCH_INTERSTITIAL_ZONE_ID");
        mInterstitial.setRentavikViewId("interstitial");
        setContentView(layout, new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
 
    }
    
    public void onDisneyBootSucceeded() {
    	// the boot has finished, so switch to the actual Game view
    	switchToGameView();
    	
    	// start the audio, and resume the game if the Activity has focus and is running
    	onStartBody();
    	// Same condition onResume uses, so a boot that ends while the activity is already running
    	// and focused still resumes the game.
    	if (hasFocus && isRunning) {
            gamePaused = false;
            onGameResume();
        }
    }
    
    /**
     * Closes the activity when the Disney boot fails.
     */
    public void onDisneyBootFailed() {
    	finish();
    }
    
    /**
     * Audio starts only once a game view exists; before that, onStart does nothing here.
     */
    private void onStartBody() {
    	if (_view != null) {
            _audioDevice.start();
        }
    }
    
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        // Focus is recorded before the view check, so a later onResume or boot completion can act
        // on it.
        this.hasFocus = hasFocus;
        
        if (_view == null) {
        	// nothing to manage until the game view exists
        	return;
        }
        
        if (hasFocus && isRunning && gamePaused)
        {
            gamePaused = false;
            onRegainedFocus();
        }
        // Losing focus while running pauses the game at most once because gamePaused is set before
        // onLostFocus.
        if (!hasFocus && isRunning && !gamePaused)
        {
            gamePaused = true;
            onLostFocus();
        }
    }
    
    protected void onStart() {
    	super.onStart();
    	onStartBody();
    }

    protected void onResume() 
    {
        super.onResume();
       
        // isRunning is set even without a view so onDisneyBootSucceeded can resume the game later.
        isRunning = true;
        if (_view != null) {
	        _view.onResume();
	        _audioDevice.start();
	        if (hasFocus && isRunning && gamePaused)
	        {
	            gamePaused = false;
	            onGameResume();
	        }
        }
        
        // sendTweet and postToFacebook dereference shareHandler, so it has to be created here
        // before the game triggers a share.
        shareHandler = getShareHandler();
    }
    
    protected void onPause()
    {
    	super.onPause();
        isRunning = false;
        if (_view != null) {
	        _view.onPause();
	        _audioDevice.stop();
	        if (!gamePaused)
	        {
	            gamePaused = true;
	            onGamePause();
	        }
        }
        
        // Pending share messages are dropped so no delayed share or screenshot poll fires after
        // the activity leaves the foreground.
        if (shareHandler.hasMessages(SHARE_TO_FACEBOOK)){
    		shareHandler.removeMessages(SHARE_TO_FACEBOOK);
    	}
    	if (shareHandler.hasMessages(SHARE_TO_TWITTER)){
    		shareHandler.removeMessages(SHARE_TO_TWITTER);
    	}
    	if (shareHandler.hasMessages(WAIT)){
    		shareHandler.removeMessages(WAIT);
    	}
        // With the handler null, a didScreenCaptured call stops polling and does not share.
        shareHandler = null;
    }

    protected void onStop() {
    	super.onStop();
    	if (_view != null) {
        _audioDevice.stop();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	// The banner is destroyed before the superclass teardown runs.
    	if(mBanner != null) {
            mBanner.destroy();
        }
    	super.onDestroy();
    }

    /**
     * Re-requesting the zone already loaded only slides a hidden banner back in, with no network
     * request. For a different zone it records the zone as pending and requests an ad; the banner
     * is then shown by didLoad. willPrecacheAds records whether the banner was on screen when the
     * request went out.
     */
    private void showAds(final String zoneId) {
    	if(didInitAdView) {
    		if(mZoneId.equalsIgnoreCase(zoneId)) {
    		    if(mBanner.isClickable() == false)
    		    	animateBanner(true);
    		} else {
    		    mPreZoneId = zoneId;
            willPrecacheAds = false;
    		    if(mBanner.isClickable() == true) {
              willPrecacheAds = true;
    		    }
    	        mBanner.setZoneId(zoneId);
    	        mBanner.sendRequestForAd();
    		}
        }
    }
    
    private boolean shouldHideAds = false;
    public void showAdsWithScreenName(final String screenName){
    	// Cleared first so a load finishing after this call is allowed to show the banner.
    	shouldHideAds = false;
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
    	    	showAds(screenName);
    	        }
			});
    }
    
    public void hideAds(){
    	// Set before the visibility check so a didLoad arriving later will not bring the banner
    	// back.
    	shouldHideAds = true;
    	//Hide the panel if it's on the screen.
    	if(mBanner.isClickable() == true){
    		
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				animateBanner(false);
    			}
    		});
    	}
    }
    
    /**
     * Picks the launch or post-game zone on the shared interstitial view and requests an ad for
     * it.
     */
    private void showInterstitial(boolean launch) {
    	if(launch) {
    		mInterstitial.setZoneId("YOUR_LAUNCH_INTERSTITIAL_ZONE_ID");
    	} else {
    		mInterstitial.setZoneId("YOUR_POST_GAME_INTERSTITIAL_ZONE_ID");
    	}
        mInterstitial.sendRequestForAd();
    }
    
    //show when the game launches
    public void showInterstitialLaunch(){
    	runOnUiThread(new Runnable() {
			@Override
			public
			void run() {
				showInterstitial(true);
    	        }
			});    	
    }
    
    //show after a game
    public void showInterstitialPostGame(){
    	runOnUiThread(new Runnable() {
			@Override
			public
			void run() {
				showInterstitial(false);
    	        }
			});
    }
    
    public void buyFullVersion(){
    	// UPSELL_LINK is read from manifest metadata in setDataFromManifest.
    	openURL(UPSELL_LINK);
    }

    public final String getInstallationId() {
        return installationId;
    }

    /**
     * Returns the fixed name instead of the platform value; setDataFromManifest still uses
     * getComponentName().getPackageName() to find the manifest metadata.
     */
    @Override
	public String getPackageName()
	{
		return _activityPackageName;
	}

    /**
     * Safe check for active network connection availability.
     */
    public boolean isConnectedToNetwork() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    /**
     * Any exception, such as a missing metadata bundle or a missing SKUMarket entry, is only
     * logged; fields assigned before the failure keep their new values and the rest stay
     * unchanged.
     */
    public void setDataFromManifest(){
    	try{
	    	PackageManager manager = this.getPackageManager();
	    	Log.d("WMWJava","Test!");
	    	ApplicationInfo ai = manager.getApplicationInfo(getComponentName().getPackageName(),
	    			PackageManager.GET_META_DATA);
	        Bundle bundle = ai.metaData;
	        UPSELL_LINK = bundle.getString("UpsellLink");
	        RATE_LINK = bundle.getString("RateLink");
	        // For example, SKUType "Lite" and SKUMarket "google" give "Android Lite - GOOGLE".
	        APP_INFO = "Android "+ bundle.getString("SKUType") + " - "+bundle.getString("SKUMarket").toUpperCase();
	        
	    	PackageInfo info = manager.getPackageInfo(_activityPackageName, 0);
			APP_VERSION = info.versionName;
			
			BUILD_INFO = bundle.getString("BundleInfo");
    	}
    	catch(Exception e){
    		Log.wtf("WMWJava", "Package manager get FAILED!");
    	}
    }
    
    public String getAppVersion(){
    	return APP_VERSION;
    }
    
    public String getAppInfo(){
    	return APP_INFO;
    }
    
    public String getAppBuildInfo(){
    	return BUILD_INFO;
    }
    	
    public int getDisplayWidth(){
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
       return metrics.widthPixels; 
    }
    
    public int getDisplayHeight(){
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
       return metrics.heightPixels; 
    }
    
    public float getDisplayWidthInMM(){
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
    	// xdpi is a float, so this is float division. For example, 720 px at 320 dpi is 2.25 in,
    	// which gives 57.15 mm below.
    	final float widthInInches = (metrics.widthPixels  / metrics.xdpi);
    	
       return 25.4f * widthInInches; 
    }
    
    public float getDisplayHeightInMM(){
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
    	final float heightInInches = (metrics.heightPixels  / metrics.ydpi);
    	
       return 25.4f * heightInInches; 
    }
    
    public int dipToPixel(float dip){
    	Log.e("", "getResources().getDisplayMetrics().density: " + getResources().getDisplayMetrics().density);
    	// Rounds to the nearest pixel; at density 1.5, 10 dip gives 15 px.
    	return Math.round(getResources().getDisplayMetrics().density * dip);
    }
    
    public float pixelToDip(int pixels){
    	// Inverse of dipToPixel without rounding; 15 px at density 1.5 gives 10.0.
    	return pixels / getResources().getDisplayMetrics().density;
    }
    
    public String getLanguageCode(){
    	final Locale locale = Locale.getDefault();
    	
    	return locale.getLanguage();
    }
    
    public String getCountryCode(){
    	final Locale locale = Locale.getDefault();
    	
    	return locale.getCountry();
    }
    
    public void rateApp(){
    	openURL(RATE_LINK);
    }
    
    public void openURL(String url){
    	Log.i("WMWJava", "Launching url: "+url);
    	Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
    	startActivity(intent);
    }
    
    public void logEvent(final String name, final String context){
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DMOAnalyticsEngine.logEvent(name, context);
    	        }
			});
    }
    
    public void setDisplayPercent(final float percent) {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
    	     // Runs on the UI thread because it resizes the view.
    	     _view.setSizeAsPercentOfOriginal(percent);
    	     }
			});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * captureScreen deletes any earlier screenshot.png from the external storage root, so finding
     * the file here means a new capture was written.
     */
    private boolean wasScreenCaptured() {
    	String externalFilePath = Environment.getExternalStorageDirectory().getPath();
    	File screenshot = new File(externalFilePath + "/" + "screenshot.png");
    	return screenshot.exists();
    }
    
    public void captureScreen () {
    	try{
	    	//Delete any existing image
	    	String externalFilePath = Environment.getExternalStorageDirectory().getPath();
	    	File screenshot = new File(externalFilePath + "/" + "screenshot.png");
	    	if(screenshot.exists())
	    		screenshot.delete();	    	
    	}catch(Exception e){
    		// Ignore
    	}
    	
        // The renderer writes the file later, which is why didScreenCaptured polls for it.
        _view.getRenderer().screenCaptured();
    }
    
    //Shares the tweet once the screenshot exists, otherwise checks again later, at most 5 times
    public void didScreenCaptured () {
    	if(shareHandler != null){
    		// The && short-circuits, so the counter grows only while the file is missing. Counts 0
    		// through 4 each schedule a recheck, so there are at most five rechecks about 2 s
    		// apart; on the sixth miss, or as soon as the file exists, the tweet is shared.
    		if(!wasScreenCaptured() && shareChecks++ < 5){
    			Message msg = new Message();
    			msg.what = SHARE_TO_TWITTER;

    			Message wait = new Message();
    			wait.what = WAIT;
    			// WAIT outlives the 2 s recheck, so sendTweet and postToFacebook stay blocked
    			// until a second after the next poll.
    			shareHandler.sendMessageDelayed(wait, 3000);
    			shareHandler.sendMessageDelayed(msg, 2000);
    		}
    		else
    			sendTweetWithoutScreenCapture(mMessage, mTitle);
    	}		
    }
    
    //Handles the delayed share messages
    private Handler getShareHandler(){
    	// The Handler binds to the looper of the calling thread; onResume calls this on the main
    	// thread.
    	if(shareHandler == null){
    		shareHandler = new Handler(){
    			@Override
    			public void handleMessage(Message msg) {
    				super.handleMessage(msg);
    				switch(msg.what){
	    				case SHARE_TO_TWITTER:
	    					// Re-enters the polling step, which either reschedules itself or
	    					// shares.
	    					didScreenCaptured();
	    					break;
	    				case SHARE_TO_FACEBOOK:
	    					share(mContext, Constants.shareTarget.FACEBOOK, mTitle, mMessage);
	    					break;
	    				default:
	    					break;
    				}
    			}
    		};
    	}
    	
    	return shareHandler;
    }
    
    public void sendTweetWithoutScreenCapture(String message, String title) {
   	 	share(mContext, Constants.shareTarget.TWITTER, title, message);
    }

    public void sendTweet(String message, String title) {
    	// The request is ignored while any share message is pending, so a second tap cannot start
    	// overlapping shares.
    	if(!shareHandler.hasMessages(SHARE_TO_FACEBOOK) && 
			!shareHandler.hasMessages(SHARE_TO_TWITTER) &&
			!shareHandler.hasMessages(WAIT)){
    		mTitle = title;
    		mMessage = message;
    		// Resets the poll budget before the old screenshot is deleted and the first check
    		// runs.
    		shareChecks = 0;
    		captureScreen();
    		didScreenCaptured();
    	}
    }

    public void postToFacebook(String message, String title) {
    	if(!shareHandler.hasMessages(SHARE_TO_FACEBOOK) && 
				!shareHandler.hasMessages(SHARE_TO_TWITTER) &&
				!shareHandler.hasMessages(WAIT)){
    		mTitle = title;
    		mMessage = message;
    		
    		Message msg = new Message();
			msg.what =  SHARE_TO_FACEBOOK;
			
    		Message wait = new Message();
			wait.what = WAIT;
			shareHandler.sendMessageDelayed(wait, 3000);
			// A zero delay still defers the share until the current call returns; the 3 s WAIT
			// keeps blocking repeat requests.
			shareHandler.sendMessageDelayed(msg, 0);
    	}
    }
    
    private WMWActivity activity = this;
    public void isFacebookLoggedIn(){

    	// The login check runs on the main looper after 10 ms, and the answer comes back through
    	// notifyFacebookLoggedIn rather than a return value.
    	new Handler(getMainLooper()).postDelayed(new Runnable() {			
			@Override
			public void run() {
				notifyFacebookLoggedIn(facebookIsLoggedIn(activity));
			}
		}, 10);
    }
    
    public void isTwitterLoggedIn() {
    	new Handler(getMainLooper()).postDelayed(new Runnable() {			
			@Override
			public void run() {
				notifyTwitterLoggedIn(twitterIsLoggedIn(activity));
			}
		}, 10);
    }
    
    public void logoutFacebook() {
    	new Handler(getMainLooper()).postDelayed(new Runnable() {			
			@Override
			public void run() {
				logoutConnection(activity, Constants.shareTarget.FACEBOOK);
			}
		}, 10);
    }
    
    public void logoutTwitter() {
    	new Handler(getMainLooper()).postDelayed(new Runnable() {			
			@Override
			public void run() {
				logoutConnection(activity, Constants.shareTarget.TWITTER);
			}
		}, 10);
    }

    /**
     * With bannerHeight 100, showing slides the banner from Y offset 100 (off the bottom) to 0
     * over 500 ms; hiding slides it from 0 to 100. The clickable flag changes right away so
     * callers treat the banner as shown or hidden while it is still animating.
     */
    public void animateBanner(final boolean show) {
        final int prevHeight = 0;
        final int newHeight = bannerHeight;

        
        if (show){
        	// banner is not visible until it is shown
            mBanner.setVisibility(View.VISIBLE);
            mBanner.onShowActivity();
            mBanner.setClickable(true);
        }
        else{
            // if we're animating to a hidden banner, it shouldn't be clickable
            mBanner.setClickable(false);
        }
        
        // if we're showing, we need to start offscreen and animate ON, if we're hiding, we need to start on screen and animate OFF
        final int prev = (!show) ? prevHeight : prevHeight+newHeight;
        final int now = (!show) ? prevHeight+newHeight : prevHeight;
        
        // place the banner at the bottom of the screen and move it with a TranslateAnimation
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        // The banner's resting position is one bannerHeight above the bottom edge, which is where
        // the translation offsets are measured from.
        params.setMargins(0,getDisplayHeight() - bannerHeight,0,0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

      mBanner.setLayoutParams(params);
        
        TranslateAnimation slide = new TranslateAnimation(0, 0, prev, now);
        
        //first parameter is starting X, second is ending X, third is starting Y, fourth is ending Y
        
        slide.setDuration(500);
     
        // Keeps the final offset after the animation, so a hidden banner stays off screen until
        // quickCloseAds moves it.
        slide.setFillAfter(true);

      mBanner.startAnimation(slide);
        
        	// once the animation completes, close the banner or enable it
        	slide.setAnimationListener(new Animation.AnimationListener() {                   
                @Override
                public void onAnimationStart(Animation animation) {}                
                @Override
                public void onAnimationRepeat(Animation animation) {}          
                @Override
                public void onAnimationEnd(Animation animation) {
                	// After sliding out, the banner is paused and moved back to its starting
                	// position below the screen.
                	if(show==false){
                        quickCloseAds();
                	}
                	else{
                		mBanner.setClickable(true);
                		mBanner.setPaused(false);
                		mBanner.setEnabled(true);
                	}
                }
            });
    	
    }

    /**
     * Returns the banner to its initial state: not clickable, paused, disabled and with a top
     * margin equal to the display height. Its visibility stays VISIBLE.
     */
    private void quickCloseAds() {
        mBanner.setClickable(false);
        mBanner.setPaused(true);
        mBanner.setEnabled(false);
        mBanner.onHideActivity();
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
        params.setMargins(0,getDisplayHeight(),0,0);
        mBanner.setLayoutParams(params);
    }


    public void onBannerAnimationEnd() {
        animateBanner(false);
    }

    /**
     * Running this slides the banner out through onBannerAnimationEnd.
     */
    private final Runnable runHideAdsAnimation = new Runnable() {
        @Override
        public void run() {
        	onBannerAnimationEnd();
        }
    };

    private final Handler handler = new Handler();

	@Override
	public void attemptingToLoad(String zoneId) {
	}

	@Override
	public void didLoad(String zoneId, boolean cached) {

		// While hidden by hideAds, a load neither shows the banner nor updates mZoneId.
		if(shouldHideAds) return;
		// Shows the banner when the loaded zone is the current one again or when the banner is not
		// on screen; a banner already on screen for another zone just keeps showing the new ad.
		if(mZoneId.equalsIgnoreCase(mPreZoneId) || mBanner.isClickable() == false) {
		    animateBanner(true);
		}
		mZoneId = mPreZoneId;
		
		// Ten seconds after a main-menu load, the other zone is precached so the next screen
		// change is quicker. mZoneId still names the main-menu zone even though the banner's zone
		// has changed.
		if(mZoneId.equalsIgnoreCase(MAIN_MENU_ZONE_ID)){
			new Handler(getMainLooper()).postDelayed(new Runnable() {			
				@Override
				public void run() {
					mBanner.setZoneId(POST_GAME_ZONE_ID);
					mBanner.precacheAd();
				}
			}, 10000);
		}
		
		if(mZoneId.equalsIgnoreCase(POST_GAME_ZONE_ID)){
			new Handler(getMainLooper()).postDelayed(new Runnable() {			
				@Override
				public void run() {
					mBanner.setZoneId(MAIN_MENU_ZONE_ID);
					mBanner.precacheAd();
				}
			}, 10000);
		}
	}

	@Override
	public void finishRequestToServer() {
	}

	@Override
	public void failedToDisplayAds() {
	}

	@Override
	public void failedToLoad(String zoneId) {
		Log.e("WMW", "***rentavik ads failedToLoad!");
		// Passes the failure to failedToDisplayAds, which does nothing.
		failedToDisplayAds();
	}

	@Override
	public void adNetworkWasClicked(String networkName) {
		
	}

	@Override
	public void startRequestToServer() {
	}

	@Override
	public void didPrecacheAd(String zoneId) {
	}

	@Override
	public void adNetworkPresentFullScreen(String networkName) {
		
	}

	@Override
	public void adNetworkDismissFullScreen(String networkName) {
		
	}

	@Override
	public void requestThrottled(int timeInterval) {
	}
	  private class MessageHandler extends Handler {
	        @Override
	        public void handleMessage(final Message msg) {
	            // instanceof is already false for null, so only messages carrying a
	            // FinishActivityArgs close the activity.
	            if (msg.obj != null && msg.obj instanceof FinishActivityArgs) {
	                finish();
	            }
	        }
	    }

	    private static class FinishActivityArgs
	    {
	        public FinishActivityArgs() {}
	    }
}
