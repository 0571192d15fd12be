/*
 * Keeps a catalog of downloadable assets for one app, device, locale, screen size and quality,
 * fetches the server's asset list over HTTP, and downloads asset files into a documents directory
 * with a capped number running at once. The server list is fetched on its own thread and parsed
 * into three things: every server entry, a highest-version-per-name map and, when asked, the local
 * catalog keyed by asset name. downloadAssetNamed resolves an asset from the local or server
 * catalog, wraps it in a downloader with a listener, queues it and calls resumeDownloadQueue. That
 * method posts a loop to a looper thread, started by each constructor, which starts queued
 * downloaders while fewer than maximumDownloads are running. The queue and the running-download
 * map are shared by that loop, the download callbacks and callers, and are guarded by the
 * running-download map's lock.
 */
package com.zalmevia.ampslib;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local catalog is the working set that downloads, marks and checks act on. The server
 * catalogs are only rebuilt by processAssetListServerData.
 */
public class DMOAssetManager {
	
	// the list of assets downloaded from the server
	private List<DMOAsset> serverAssetCatalog;
	
	// the current asset catalog (local)
	private HashMap<String, DMOAsset> currentLocalAssetCatalog;
	
	// latest server version per asset name
	private HashMap<String, String> serverVersionCatalog;
	
	// path to the document directory
	private String  docsDir;
	
	// set application name, locale, quality and app version
	private String appName;
	private String locale;
	private String quality;
	private String appVer;
	private String device;
	/**
	 * Screen size sent to the server as "HHHHxWWWW": derived from the display in the first
	 * constructor, or passed in as given by the second.
	 */
	private String sizeString;
	
	/**
	 * Minimum free space in megabytes to keep after an asset is stored;
	 * isSufficientFileSpaceForAssetNamed multiplies it by 1024*1024.
	 */
	private int		minFileSpace = 10;
	/**
	 * Read by the looper-thread loop on every pass, so a change through setMaxConcurrentDownloads
	 * applies to the next downloader it starts.
	 */
	private int		maximumDownloads = 2; // limit to 2 downloads
	private boolean useWifiOnly = true;
	private boolean useStagingServer = false;
	
    /**
     * Set to true once a server list has been received, and back to false when fetching or parsing
     * fails; reported by getDownloadState.
     */
    private boolean assetCatalogDownloaded = false;
    /**
     * Downloaders waiting to start, in FIFO order; offered and polled only while holding the
     * currentDownload lock.
     */
    private Queue<DMOAssetDownloader> queue;
    /**
     * Volatile because the caller's thread writes it while the looper-thread loop reads it as its
     * exit condition.
     */
    private volatile boolean contDl = true;
	/**
	 * Set while a list request runs, so a second call to
	 * downloadAssetCatalogFromServerBuildAssetCatalog returns without starting another request or
	 * calling its delegate.
	 */
	private boolean jsonDownloadInProgress=false;
	/**
	 * Running downloaders keyed by the userInfo string given to downloadAssetNamed. Its monitor
	 * also guards the queue.
	 */
	private HashMap<String, DMOAssetDownloader> currentDownload;
	/**
	 * Created on dlThread after Looper.prepare, so runnables posted to it run on that thread. It
	 * stays null until handlerReady is counted down.
	 */
	private Handler handler;
	private final CountDownLatch handlerReady = new CountDownLatch(1); // counted down once the looper thread has set the handler
	/**
	 * Looper thread that owns handler; it is started by each constructor and never stopped here.
	 */
	private Thread dlThread;
	
	private int numberOfPendingAssetsToDownload;
	/**
	 * Both totals only grow: totalFileSize adds each queued asset's server size and
	 * totalDataDownloaded adds each progress report, and together they feed the overall
	 * percentage.
	 */
	private long totalDataDownloaded;
	private long totalFileSize;
	/**
	 * Set by resumeDownloadingAssets to the number of assets it managed to queue.
	 */
	private int totalNumberOfAssetsToDownload;
	
	// Constructor
	public DMOAssetManager(String _docsDir, String _appName, String _locale, 
			String _quality, String _appVer, Activity parentActivity)
	{
		// init
		serverAssetCatalog = new ArrayList<DMOAsset>();
		// Creates the documents directory, with any missing parents, before any file check or
		// download resolves names against it.
		currentLocalAssetCatalog = new HashMap<String, DMOAsset>();
	    docsDir = _docsDir;
	    
	    File file = new File(docsDir);
        if(!file.exists()) {
        	file.mkdirs();
        }

	    
        serverVersionCatalog = new HashMap<String, String>();
	    queue = new LinkedList<DMOAssetDownloader>();
	    currentDownload = new HashMap<String, DMOAssetDownloader>();
	    
	    appName = _appName;
	    locale = _locale;
	    quality = _quality;
	    appVer = _appVer;
	    device = "android";
	    
	    // Reads the pixel size of the default display to build the screen-size string sent with
	    // every request.
	    Display display = parentActivity.getWindowManager().getDefaultDisplay();
	    int width = display.getWidth();  // deprecated
        int height = display.getHeight();  // deprecated
        
        // size string is "<height>x<width>", each zero-padded to 4 digits
        String heightString = String.format( "%4s", String.valueOf(height) );
        // Pads each side to four digits. For example, height 800 and width 480 give " 800" and "
        // 480", then "0800" and "0480", so sizeString becomes "0800x0480".
        heightString = heightString.replace(' ', '0');
        String widthString =  String.format( "%4s", String.valueOf(width) );
        widthString = widthString.replace(' ', '0');
        
        sizeString = heightString+"x"+widthString;
        
        // Starts a thread that only runs a looper. The handler is created inside it so the
        // download loop posted by resumeDownloadQueue runs there, off the caller's thread.
        dlThread = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				handler = new Handler();
				// Releases resumeDownloadQueue, which waits on this latch before touching handler.
				handlerReady.countDown();
				Looper.loop();
				}
		});
	    
        dlThread.start();
	}
	
	/**
	 * Same setup as the first constructor, but the device name and size string come from the
	 * caller instead of the display.
	 */
	public DMOAssetManager(String _docsDir, String _appName, String _locale, 
			String _quality, String _appVer,String _device, String _size)
	{
		// init
		serverAssetCatalog = new ArrayList<DMOAsset>();
		currentLocalAssetCatalog = new HashMap<String, DMOAsset>();
	    docsDir = _docsDir;
	    
	    File file = new File(docsDir);
        if(!file.exists()) {
        	file.mkdirs();
        }

	    
        serverVersionCatalog = new HashMap<String, String>();
	    queue = new LinkedList<DMOAssetDownloader>();
	    currentDownload = new HashMap<String, DMOAssetDownloader>();
	    
	    appName = _appName;
	    locale = _locale;
	    quality = _quality;
	    appVer = _appVer;
	    device = _device;
	    sizeString = _size;
        
        dlThread = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				handler = new Handler();
				handlerReady.countDown();
				Looper.loop();
				}
		});
	    
        dlThread.start();
	}
	
	/**
	 * With wifi-only set, only a connected wifi network counts. Otherwise either a connected
	 * mobile or a connected wifi network makes this return true. A type with no NetworkInfo counts
	 * as not connected.
	 */
	public  boolean isNetworkReachable(Context myApp) 
	{
		 ConnectivityManager conMan = (ConnectivityManager) myApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		 boolean status = false;
		 
		 if (useWifiOnly) {
			  NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			  if ((netInfo != null) && netInfo.isConnected()) {
				  status = true;
			  }
		 } else {
			  NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			  boolean mobile = (netInfo != null) && netInfo.isConnected();
			  netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			  boolean wifi = (netInfo != null) && netInfo.isConnected();
			  if (wifi || mobile) {
				  status = true;
			  }
		 }
		 return status;
	}
	
	// this method downloads the asset list from the server and optionally
	// builds the local asset catalog from it
	public void downloadAssetCatalogFromServerBuildAssetCatalog(final boolean buildAssetCatalogAfterDownload, 
			final DMOAssetManagerDelegateProtocol delegate){
		final String compURL;
		
		// The query carries device, language, screen size and quality, so the list holds entries
		// for this configuration. The base comes from serverToUse, which depends on the staging
		// flag.
		compURL = serverToUse() + "listassets/" + appName+"?deviceModel="+device+"&language="
		+locale+"&screenSize="+sizeString+"&assetQuality="+quality;
		
		if (DMOConstants.DEBUG_LOGGING)
			Log.d(DMOConstants.TAG, "request uri: " + compURL);

		
		// download Asset Catalog
		
		if(!jsonDownloadInProgress){
		  // Set on the caller's thread before the worker starts, so a call right after this one
		  // sees the request as running.
		  jsonDownloadInProgress=true;
		
		  // The request, the parse and both delegate callbacks run on this new thread, so
		  // delegates must not assume they are on the UI thread.
		  Thread download= new Thread(new Runnable() 
		  {
			public void run() 
			{
				try
				{
					// Builds a client with its own single-connection manager for this one request;
					// it is shut down once the body has been read or found missing.
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					schemeRegistry.register(new Scheme("http", PlainSocketFactory
							.getSocketFactory(), 80));
					schemeRegistry.register(new Scheme("https",
							SSLSocketFactory.getSocketFactory(), 443));
					
					HttpParams httpparams = new BasicHttpParams();

					// Increase max total connection
					httpparams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);

					// Increase default max connection per route
					httpparams.setParameter(
							ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
							new ConnPerRouteBean(30));

					// Turns off the expect-continue handshake so the GET is sent in one round.
					httpparams.setParameter("http.protocol.expect-continue", false);

					HttpProtocolParams.setVersion(httpparams, HttpVersion.HTTP_1_1);
					
					ClientConnectionManager cm = new SingleClientConnManager(httpparams, schemeRegistry);
					
					HttpClient oHTTPClient = new DefaultHttpClient(cm,httpparams);
					
					HttpGet oRequest = new HttpGet(compURL);
					// 60 s to connect and 90 s of socket inactivity before the request fails into
					// the Throwable handler below.
					oRequest.getParams().setParameter("http.connection.timeout",
							new Integer(60000));
					oRequest.getParams().setParameter("http.socket.timeout",
							new Integer(90000));
					if (DMOConstants.DEBUG_LOGGING){
						Log.d(DMOConstants.TAG,"Connecting to Server...");
					}
					HttpResponse oResponse=oHTTPClient.execute(oRequest);
					HttpEntity entity = oResponse.getEntity();
					if (entity != null) 
					{      
					    // A Simple JSON Response Read
					    InputStream instream = entity.getContent();
					    String result = convertStreamToString(instream);
					    // now you have the string representation of the response
					    instream.close();
					    // The body is fully read into result here, so the connection manager can
					    // be shut down before parsing.
					    cm.shutdown();
					    
					    
					    
					    // convert response to JSONObject
					    JSONObject serverResponse = new JSONObject(result);
					    
					    if (DMOConstants.DEBUG_LOGGING){
					    	Log.d(DMOConstants.TAG,"Server Response:"+serverResponse.toString());
					    }

					   // Both flags are set before parsing. If processAssetListServerData throws,
					   // the Throwable handler sets assetCatalogDownloaded back to false.
					   assetCatalogDownloaded=true;
					   jsonDownloadInProgress=false;
					    
					    // process server data
					   processAssetListServerData(buildAssetCatalogAfterDownload, serverResponse);
					    
					    // call delegate -- success
					   if(delegate != null){
						   delegate.assetManagerServerListDidFinishLoading();
					   }
					} else {
						cm.shutdown();
						// A response without a body is turned into an IOException so that it
						// reaches the same failure path, with the same delegate callback, as a
						// network error.
						throw new IOException("Server response without a body");
					}
				}
				catch(JSONException e) 
				{
					// Clears the in-progress flag so that another list request can start after a
					// failure.
					assetCatalogDownloaded=false;
					jsonDownloadInProgress=false;
					Log.e(DMOConstants.TAG, "Unable to get assetlist.", e);
					// call delegate -- error
					if(delegate != null){
						 RuntimeException re = new RuntimeException("Unable to get assetlist.", e );
						 delegate.assetManagerServerListDidFailWithError( re );
					 }
				}
				catch(Throwable t){
					// Catches every other failure, including the RuntimeException and
					// NumberFormatException that parsing can raise, wraps it and reports it to the
					// delegate if there is one.
					assetCatalogDownloaded=false;
					jsonDownloadInProgress=false;
					Log.e(DMOConstants.TAG, "Unable to get assetlist.", t);
					// call delegate -- error
					if(delegate != null){
						 RuntimeException re = new RuntimeException("Unable to get assetlist.", t );
						 delegate.assetManagerServerListDidFailWithError( re );
					 }
				}
			}
		});
			download.start();
		}

	}
	
	
	
	/*-
	 * This method marks the asset as either downloaded or non-downloaded 
	 */
	protected void markAssetNamed(String assetName, boolean isDownloaded){
		// Names missing from the local catalog are ignored. The download listener calls this with
		// userInfo, so it marks an asset only when userInfo equals its name.
		DMOAsset asset = currentLocalAssetCatalog.get(assetName);
		if (DMOConstants.DEBUG_LOGGING){
			Log.d(DMOConstants.TAG,"markAssetNamed: "+assetName);
		}
		if (asset != null){
			asset.setDownloaded(isDownloaded);
			
			if (DMOConstants.DEBUG_LOGGING){
				Log.d(DMOConstants.TAG,"isDownloaded: "+isDownloaded);
			}
		}
	}
	
	/**
	 * Reads the whole stream line by line and adds "\n" after each line, so the result ends with a
	 * newline when any text was read. The stream is closed in every case. A read error becomes a
	 * RuntimeException.
	 */
	public String convertStreamToString(InputStream is) 
    {
        /*
         * To convert the InputStream to String we use the
         * BufferedReader.readLine() method. We iterate until the
         * BufferedReader return null which means there's no more
         * data to read. Each line will appended to a StringBuilder
         * and returned as String.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to read the stream to its end", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
	
	/**
	 * Rebuilds both server catalogs from the response's result.data array. Each entry goes into
	 * serverAssetCatalog, but the version map and the local catalog take it only when its version
	 * is higher than any seen so far for that name.
	 */
	private void processAssetListServerData(boolean buildAssetCatalogAfterParsing, JSONObject input)
	{
		// clear previous results
		serverAssetCatalog.clear();
		serverVersionCatalog.clear();
		if (DMOConstants.DEBUG_LOGGING){
			Log.d(DMOConstants.TAG,"JSONObject input: "+input.toString());
		}
		
		String assetName = null;
		    
		    try {
				
		    // loop over the server-side dictionary
		    JSONObject result = input.getJSONObject("result");
		    JSONArray data = result.getJSONArray("data");
			
		    for (int ind = 0; ind < data.length(); ind++) {
		    	boolean isUpdateToExistingAsset = false;
	    		boolean isAddingNewAsset = false;
		    	JSONObject serverAssetDict = data.getJSONObject(ind);
		    	
		    	DMOAsset newAsset = initDMOAssetFromAssetDict(serverAssetDict);
		    	assetName = newAsset.getAssetName();
		    	// Every entry is kept, even one whose version is not newer than an earlier entry.
		    	serverAssetCatalog.add(newAsset); // always since there could be different devices asset list
		    	
		    	// Versions compare as doubles. A non-numeric version string throws
		    	// NumberFormatException, which is not caught here.
		    	double assetVer = Double.parseDouble(newAsset.getAssetVersion());
		    	
		    	String catalogVer = serverVersionCatalog.get(newAsset.getAssetName());
		    	if (catalogVer != null){
			    	// Only a strictly higher version replaces the stored one. For "x" listed as
			    	// 1.0 then 2.0, the second entry is an update; listed as 2.0 then 1.0, or 1.0
			    	// twice, the second entry skips the rest of the loop body.
			    	if (assetVer > Double.parseDouble(catalogVer)){
			    		serverVersionCatalog.put(newAsset.getAssetName(), newAsset.getAssetVersion());
			    		isUpdateToExistingAsset = true;
			    	} else {
			    		// this asset is not newer version, do not proceed
			    		continue;
				    }
		    	} else {
		    		// we have a brand-new asset
		    		// as a result adding info and possibly creating asset catalog
		    		serverVersionCatalog.put(newAsset.getAssetName(), newAsset.getAssetVersion());
		    		isAddingNewAsset = true;
		    	}
		    	
		    	// we have asset update and asked to build asset catalog
		    	// lets add updated asset to catalog list
		    	if ((isUpdateToExistingAsset || isAddingNewAsset) && buildAssetCatalogAfterParsing){
		    		// Parses the same JSON entry again to build a separate local-catalog object,
		    		// which replaces any earlier one of the same name.
		    		addServerAssetToAssetList(serverAssetDict);
		    	}
		    	
			}
		    
			} catch (JSONException e) {
				// Carries the name of the last asset parsed so the failing entry can be found; the
				// list thread's Throwable handler reports it.
				throw new RuntimeException("Failed to update server catalog list at or after asset: " + assetName, e);
			}
	    

	}
	
	
	/**
	 * Builds an asset from explicit values and adds it only to serverAssetCatalog, not to the
	 * local catalog.
	 */
	private void addServerAssetToAssetList(
			String assetName, String fileName, String assetType, boolean isArchive,
			boolean isCompound, String device, boolean isDownloaded, String locale,
			String quality, String screenSize, long fileSize, long fileSizeUncompressed,
			String assetVersion, boolean verified
	)
	{
		// add server info into server catalog
		DMOAsset asset = new DMOAsset();
		asset.setAssetName(assetName);
		asset.setFileName(fileName);
		asset.setUserAssetType(assetType);
		asset.setArchive(isArchive);
		asset.setCompoundAsset(isCompound);
		asset.setDevice(device);
		asset.setDownloaded(isDownloaded);
		asset.setLocale(locale);
		asset.setQuality(quality);
		asset.setScreenSize(screenSize);
		asset.setFileSizeOnServer(fileSize);
		asset.setFileSizeUncompressed(fileSizeUncompressed);
		asset.setAssetVersion(assetVersion);
		asset.setVerified(verified);
		
		serverAssetCatalog.add(asset);
		
		if (DMOConstants.DEBUG_LOGGING){
			Log.d(DMOConstants.TAG,asset.getAssetName()+" has been added to server catalog");
		}
	}
	
	/**
	 * Maps the server's JSON keys onto a new asset. Every asset starts not downloaded, not an
	 * archive, not compound, not verified and required. A missing key becomes a RuntimeException
	 * that includes the entry; a non-numeric size string throws NumberFormatException.
	 */
	public DMOAsset initDMOAssetFromAssetDict(JSONObject assetData) 
	{
	    DMOAsset asset = new DMOAsset();
	    
	    try 
	    {
	    	asset.setScreenSize(assetData.getString("screenSize"));
	    	asset.setDevice(assetData.getString("deviceModel"));
	    	asset.setAssetName(assetData.getString("asset"));
	    	asset.setFileName(assetData.getString("fileName"));
	    	asset.setAssetVersion(assetData.getString("assetVersion"));
	    	asset.setLocale(assetData.getString("language"));
	    	asset.setQuality(assetData.getString("assetQuality"));
	    	asset.setDownloaded(false);
	    	asset.setArchive(false);
	    	asset.setCompoundAsset(false);
	    	asset.setVerified(false);
	    	asset.setDeploymentType(DMOAsset.DMOAssetDeploymentType.AssetTypeRequired);
	    	asset.setUserAssetType(assetData.getString("assetType"));
	    	asset.setFileSizeOnServer(Long.parseLong(assetData.getString("fileSize")));
	    	asset.setFileSizeUncompressed(Long.parseLong(assetData.getString("fileSizeUncompressed")));
		    
		    return asset;
	    } 
		catch (JSONException jsonException) 
		{
			throw new RuntimeException("JSONException occured while create new DMOAsset from Json: " + assetData.toString(), jsonException);
		}
	    
	    
	}
	
	
	
	/**
	 * Adds one server entry to the local catalog. It first works out whether the entry is an
	 * archive and whether its file is already on disk at the right size.
	 */
	private void addServerAssetToAssetList(JSONObject assetData)
	{
	    DMOAsset serverAsset = initDMOAssetFromAssetDict(assetData);
	    	    
	    // Sizes decide the archive flag. A server size of 1000 with an uncompressed size of 0 sets
	    // the uncompressed size to 1000 and treats the entry as a plain file. Sizes of 1000 and
	    // 4000 mark it as an archive. Equal non-zero sizes keep the false set at parse time.
	    if ((serverAsset.getFileSizeOnServer()!=0) && (serverAsset.getFileSizeUncompressed()==0)){
	    	serverAsset.setFileSizeUncompressed(serverAsset.getFileSizeOnServer());
	    	serverAsset.setArchive(false);
	    } else if ((serverAsset.getFileSizeUncompressed()!=0) && (serverAsset.getFileSizeOnServer()!=0) && (serverAsset.getFileSizeOnServer()!=serverAsset.getFileSizeUncompressed())){
	    	// archive
	    	serverAsset.setArchive(true);
	    }
	    
	    // first check if asset has been downloaded
	    if (isAssetFileDownloadedNamed(serverAsset.getFileName(), serverAsset.getFileSizeOnServer())){
	    	// if we have it downloaded (either archive or file)
	    	if (serverAsset.isArchive()){
		    	// archives are not treated as downloaded
	    		serverAsset.setDownloaded(false);
	    	} else {
	    		// plain file without sub-folders
	    		serverAsset.setDownloaded(true);
	    	}
	    }
	    
	    // The asset must be in the local catalog before isAssetFileNamed runs, because that method
	    // reads the expected uncompressed size from the catalog entry.
	    currentLocalAssetCatalog.put(serverAsset.getAssetName(), serverAsset);		    

	    
	    // mark the asset as verified if the file on disk has the expected
	    // uncompressed size
	    
	    DMOAsset assetInLocalCatalog = assetNamed(serverAsset.getAssetName());
	    
	    
	    // A file whose length matches the uncompressed size leaves the asset verified, both
	    // through this branch and through isAssetFileNamed itself. The downloaded flag is not
	    // changed here.
	    boolean fileExistWithRightFileSize = isAssetFileNamed(serverAsset.getFileName(), serverAsset.getAssetName());
	    
	    if (fileExistWithRightFileSize){
	    	
	    	assetInLocalCatalog.setVerified(true);
		    if (DMOConstants.DEBUG_LOGGING){ 
		    	Log.d(DMOConstants.TAG, "Asset "+serverAsset.getAssetName()+"(fileName: "+serverAsset.getFileName()+")size verified to be "+serverAsset.getFileSizeOnServer()+" bytes");
		    }
	    }
	}
	
	
	/**
	 * Returns the highest version seen in the last server list, or null for a name it did not
	 * contain.
	 */
	public String latestVersionForAssetNamed(String assetName)
	{
		return serverVersionCatalog.get(assetName);
	}
	
	
	/**
	 * Returns false when the server list has no version for the name. It returns true when the
	 * local catalog lacks the asset or holds a lower numeric version: local "2.0" against server
	 * "2.5" gives true, and "2.5" against "2.5" gives false.
	 */
	public boolean serverHasNewerVersionForAssetNamed(String assetName)
	{
		boolean isMoreRecentVersionOnServer = false;
		
		try
		{
			String serverVer = null;
			
			// defaults
			DMOAsset asset = assetNamed(assetName);
			serverVer = latestVersionForAssetNamed(assetName);
		
			if (serverVer != null){
				
				if (asset == null && serverVer != null){
					// asset is missing from the local catalog, it will be added
					isMoreRecentVersionOnServer = true;
				}else if (!(Double.parseDouble(asset.getAssetVersion()) >= Double.parseDouble(serverVer))){
					isMoreRecentVersionOnServer = true;
				}
			}
		}
		catch(Exception exception)
		{
			// Any failure in the comparison, such as a non-numeric version string, is reported as
			// a newer version.
			isMoreRecentVersionOnServer = true;
		}
		
	
		return isMoreRecentVersionOnServer;
	}
	
	public void useStagingServer(boolean _useStagingServer)
	{
	    // Takes effect on the next request URL, which serverToUse builds each time.
	    useStagingServer = _useStagingServer;
	}
	
	
	/**
	 * Writes one description() line per local asset, each ending in "\r\n", in the map's iteration
	 * order. The file is replaced and closed even if a write fails.
	 */
	public void saveLocalAssetCatalogStateToFileAtPath(String path) throws IOException
	{
		 File f = new File(path);
	     BufferedWriter output = new BufferedWriter(new FileWriter(f));
	     
	     Collection<DMOAsset> listOfAssets = currentLocalAssetCatalog.values();
	     
	     try {
	     for(DMOAsset asset : listOfAssets){
			 output.write(asset.description());
			 output.write("\r\n");
			 output.flush();
			 }
	     } finally {
	    	 output.close();
	     }
	     if (DMOConstants.DEBUG_LOGGING){
	    	 Log.d(DMOConstants.TAG, "Local Catalog saved to "+path);
	     }
	}
	
	
	/**
	 * Replaces the local catalog with the assets read from a file written by
	 * saveLocalAssetCatalogStateToFileAtPath. The catalog is cleared first, so assets parsed
	 * before a failing line stay in it and later lines are lost.
	 */
	public  void restoreLocalAssetCatalogStateFromFileAtPath(String path) throws IOException
	{
		currentLocalAssetCatalog.clear();
		
		 File f = new File(path);
	     BufferedReader input = new BufferedReader(new FileReader(f));
	     
	     
	     try {
	     String line;
	     while ((line = input.readLine()) != null) 
	     {
	         
	    	 DMOAsset asset = new DMOAsset();
	    	 
	    	 // Each field is cut from just after the first "key=" in the line up to the next
	    	 // comma. For example, "asset=intro,ver=1.0,..." gives begin just past "asset=", and
	    	 // the value "intro".
	    	 int begin = (line.indexOf("asset=")) + 6;
	    	 int end = (line.indexOf(",", begin));
	    	 
	    	 asset.setAssetName(line.substring(begin, end));
	    	 
	    	 begin = (line.indexOf("ver=")) + 4;
	    	 end = (line.indexOf(",", begin));
	    	 
	    	 asset.setAssetVersion(line.substring(begin, end));
	    	 
	    	 begin =(line.indexOf("quality=")) + 8;
	    	 end = (line.indexOf(",", begin));
	    	 
	    	 asset.setQuality(line.substring(begin, end));
	    	 
	    	 begin = (line.indexOf("type=")) + 5;
	    	 end = (line.indexOf(",", begin));
	    	 
	    	 asset.setUserAssetType(line.substring(begin, end));

	    	 begin = (line.indexOf("device=")) + 7;
	    	 end = (line.indexOf(",", begin));
	    	 
	    	 asset.setDevice(line.substring(begin, end));
	    	 
	    	 begin = (line.indexOf("name=")) + 5;
	    	 end = (line.indexOf(",", begin));
	    	 
	    	 asset.setFileName(line.substring(begin, end));
	    	 
	    	 begin = (line.indexOf("size=")) +5 ;
	    	 end = (line.indexOf(",", begin));
	    	 
	    	 asset.setFileSizeOnServer(Long.parseLong(line.substring(begin, end)));

	    	 begin = (line.indexOf("sizeUncomp=")) + 11;
	    	 end = (line.indexOf(",", begin));
	    	 
	    	 asset.setFileSizeUncompressed(Long.parseLong(line.substring(begin, end)));
	    	 
	    	
	    	 begin = (line.indexOf("language=")) + 9;
	    	 end = (line.indexOf(",", begin));
	    	 
	    	 asset.setLocale(line.substring(begin, end));
	    	 
	    	 begin = (line.indexOf("screenSize=")) + 11;
	    	 end = (line.indexOf(",", begin));
	    	 
	    	 asset.setScreenSize(line.substring(begin, end));
	    	 
	    	 begin = (line.indexOf("isArchive=")) + 10;
	    	 end = (line.indexOf(",", begin));
	    	 
	    	 asset.setArchive(Boolean.parseBoolean(line.substring(begin, end)));
	    	 
	    	 begin = (line.indexOf("isDirectory=")) + 12;
	    	 end = (line.indexOf(",", begin));
	    	 
	    	 asset.setCompoundAsset(Boolean.parseBoolean(line.substring(begin, end)));
	    	 
	    	 begin = (line.indexOf("isDownloaded=")) + 13;
	    	 end = (line.indexOf(",", begin));
	    	 
	    	 asset.setDownloaded(Boolean.parseBoolean(line.substring(begin, end)));
	    	 
	    	 begin = (line.indexOf("isVerified=")) + 11;
	    	 // isVerified is the last field, so its value ends at "]" instead of at a comma.
	    	 end = (line.indexOf("]", begin));
	    	 
	    	 asset.setVerified(Boolean.parseBoolean(line.substring(begin, end)));
	    	 
	    	 currentLocalAssetCatalog.put(asset.getAssetName(), asset);
	     }
	     } finally {
	    	 input.close();
	     }
	     
	     if (DMOConstants.DEBUG_LOGGING){
	    	 Log.d(DMOConstants.TAG, "Local Catalog restored from "+path);
	     }	}
	
	
	public void loadAssetCatalogDefaultPlist()
	{
		// default assets are not used; the catalog is built from the server,
		// so this only clears the local catalog
		currentLocalAssetCatalog.clear();
		
		
	}
	
	/*-
	 * Adds an asset with the app-developer specified parameters to the local catalog
	 */
	public void addAssetNamed(String assetName, String fileName, DMOAsset.DMOAssetDeploymentType deploymentType, boolean isArchive, boolean compound)
	{
		// Registers an asset the caller names, using the manager's device, locale and quality,
		// with unknown sizes (0) and an undefined user type. An existing entry of the same name is
		// replaced.
		DMOAsset asset = new DMOAsset();
		
		asset.setAssetName(assetName);
		asset.setFileName(fileName);
		asset.setUserAssetType(DMOAsset.DMO_Undefined);
		asset.setArchive(isArchive);
		asset.setCompoundAsset(compound);
		asset.setDevice(device);
		asset.setDownloaded(false);
		asset.setLocale(locale);
		asset.setQuality(quality);
		asset.setFileSizeOnServer(0);
		asset.setFileSizeUncompressed(0);
		asset.setVerified(false);
		
		
		asset.setDeploymentType(deploymentType);
		
		// check if we have asset in dir
		if (isAssetFileDownloadedNamed(fileName, asset.getFileSizeOnServer())){
			asset.setDownloaded(true);
		}
		
		currentLocalAssetCatalog.put(asset.getAssetName(), asset);
		
		if (DMOConstants.DEBUG_LOGGING){
			Log.d(DMOConstants.TAG,asset.getAssetName()+" has been added to local catalog");
		}
	}
	
	
	public DMOAsset assetNamed(String assetName) 
	{
		return currentLocalAssetCatalog.get(assetName);
	}
	
	public void markDownloadStatusOfAssetNamed(String assetName, boolean isDownloaded)
	{
		// Does nothing for names that are not in the local catalog.
		DMOAsset asset = assetNamed(assetName);
		if (asset != null){
			asset.setDownloaded(isDownloaded);
		}
	}
	
	
	
	public void removeCatalogAssetNamed(String assetName, boolean alsoRemove)
	{
		DMOAsset asset = assetNamed(assetName);
		if (asset == null){
			return;
		}
		
		// The file name is read before the entry is removed, because the removal drops the only
		// reference to it.
		String assetFileName = asset.getFileName();
		// remove from local catalog
		currentLocalAssetCatalog.remove(assetName);
		
		// alsoRemove is a flag to also delete the downloaded file
		if (alsoRemove){
			removeDownloadedAssetFileNamed(assetFileName);
		}
	}
	
	public void removeDownloadedAssetFileNamed(String fileName)
	{
		// Names whose canonical path falls outside the documents directory are ignored, so nothing
		// outside it is deleted. The result of delete is not checked.
		if (!isInsideDocsDir(fileName)){
			return;
		}
		File file = new File(docsDir+"/"+fileName);
		file.delete();
		if (DMOConstants.DEBUG_LOGGING){
			Log.d(DMOConstants.TAG,fileName+" has been deleted");
		}
	
	    // the file may be missing already, which is fine
	}
	
	
	/**
	 * Checks only the local catalog; it does not look at files on disk.
	 */
	public boolean isAssetListedInCatalogNamed(String assetName)
	{
		DMOAsset asset = assetNamed(assetName);
		boolean status=false;
		
		if (asset != null){
			status=true;
		}
		return status;
	}
	
	/**
	 * True only for a name inside the documents directory whose file exists and whose length
	 * equals fileSize exactly.
	 */
	public boolean isAssetFileDownloadedNamed(String fileName, long fileSize)
	{
		if (!isInsideDocsDir(fileName)){
			return false;
		}
		boolean status = true;
		File file =new File(docsDir+"/"+fileName);
		
		//check if the file exists and the file is downloaded completely previously
		if ((file.exists()) && ((file.length()) == fileSize)){
			status = true;
			if (DMOConstants.DEBUG_LOGGING){
				Log.d(DMOConstants.TAG,"FILE exist: "+fileName);
			}
		} else {
			if (DMOConstants.DEBUG_LOGGING){
				Log.d(DMOConstants.TAG,"FILE doesn't exist: "+fileName);
			}
			status = false;
		}
		return status;
	}
	
	/**
	 * Checks the file on disk against the uncompressed size recorded in the local catalog, and
	 * marks the catalog asset verified when they match. It returns false for a missing or empty
	 * file, an unknown asset, or a recorded size of 0.
	 */
	public boolean isAssetFileNamed(String fileName, String assetName)
	{
		boolean status=false;
		
		if (!isInsideDocsDir(fileName)){
			return false;
		}
		File asset = new File(docsDir+"/"+fileName);
		
		// if asset file is not found or fileSize is 0 
	  	long fileSize = asset.length();
	    if (fileSize == 0){
	    	return false;
	    }
	    // else there is an asset, but it could also be still 
	    // an incomplete download
	    	
	    // check install file size client-side is equal reported server version
	    long targetSize = 0; 
	    DMOAsset catalogAsset = assetNamed(assetName);
	    
	    if (catalogAsset != null){
	    	targetSize = catalogAsset.getFileSizeUncompressed();
	    }
	    
	    // A recorded size of 0 means the expected size is unknown, so the file cannot be verified.
	    if (targetSize != 0){
	    	if (targetSize == fileSize){
	    		status = true;
	    		catalogAsset.setVerified(true);
	    	}
	    }
	    
	    return status;

   	}
	
	
	
	
	/**
	 * Counts the asset's uncompressed size against the free space in the documents directory's
	 * filesystem. For example, 50 MB free and a 45 MB asset leave 5 MB, below the default 10 MB
	 * minimum, so the result is false. An unknown asset counts as size 0.
	 */
	public boolean isSufficientFileSpaceForAssetNamed(String assetName)
	{
		long fileSize = 0;
		
		// check if we have free space
		DMOAsset asset = assetNamed(assetName);
		
		if (asset != null){
			fileSize = asset.getFileSizeUncompressed();
		}
		StatFs stat = new StatFs(docsDir);
		// Free bytes are available blocks times block size, with the product taken as a long.
		long free_memory = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		
		// if we have less than specified free space
		// don't download this asset as we want to keep space
		
		long minMem = minFileSpace*1024*1024; // minimum bytes we want free
		
		return (free_memory-fileSize) >= minMem;
	}
	
	
	
	
	/**
	 * Downloads the version held in the local catalog, using the stored archive and compound
	 * flags. A name that is not in the local catalog is ignored.
	 */
	public void downloadAssetNamed(String assetName, String userInfo, final DMOAssetDownloaderDelegateProtocol assetDownloaderDelegate)
	{
		// use current asset version 
		DMOAsset asset = assetNamed(assetName);
		
		if (asset != null){
			// call out full method 
			downloadAssetNamed(assetName, asset.getAssetVersion(), asset.isArchive(), asset.isCompoundAsset(), userInfo, assetDownloaderDelegate);
		}
	}
	
	
	/**
	 * Queues one download and starts the queue. The asset with exactly this version is taken from
	 * the local catalog, or else from the first server-catalog entry with this name and version,
	 * which then replaces the local entry. It throws when no such entry exists or its file name
	 * resolves outside the documents directory.
	 */
	public void downloadAssetNamed(final String assetName, String version, final boolean unzip, 
			final boolean refreshTargetSize, final String userInfo, 
			final DMOAssetDownloaderDelegateProtocol assetDownloaderDelegate)
	{
	   
	    String compURL = serverToUse() + "downloadasset/" +appName+"/"+ assetName+"?deviceModel="+device+"&language="+locale+"&screenSize="+sizeString+"&assetQuality="+quality+"&assetVersion="+version;
	        
	    DMOAsset asset = currentLocalAssetCatalog.get(assetName);
	    
	    
	    // A local asset with another version is not used; the version requested is looked up in
	    // the server catalog instead.
	    if((asset == null) || (!asset.getAssetVersion().equals(version))){
	    	asset = null;
		    for (DMOAsset serverAsset : getServerAssetCatalog()) {
		    	if (serverAsset.getAssetName().equals(assetName)) {
			    	if (serverAsset.getAssetVersion().equals(version)) {
			            asset = serverAsset;
			            currentLocalAssetCatalog.put(assetName, asset);
			            break;
					} else {
						continue;
					}
				} else {
					continue;
				}
			}
		    if (asset == null){
	            throw new RuntimeException("Asset: "+assetName+" with version: "+version+" not found in server or local catalogs");
		    }
	    }
	     
	     if (!isInsideDocsDir(asset.getFileName())){
	    	 throw new RuntimeException("Asset: "+assetName+" has an invalid file name: "+asset.getFileName());
	     }
	     String dest = docsDir+"/"+asset.getFileName();
	     
	     // The server-reported size goes into the item, and the archive and compound flags become
	     // its unzip and refresh-size arguments.
	     DMOAssetDownloadItem dlItem = new DMOAssetDownloadItem(compURL,dest,unzip,
	    		 refreshTargetSize,true, asset.getFileSizeOnServer(),
	    		 userInfo);
	     
	     DMOAssetDownloader download = new DMOAssetDownloader(dlItem);
	     
	     
	     DMOAssetDownloadListener dlListener = new DMOAssetDownloadListener() {
	             
	             // This is the callback that's executed when the download begins
				 @Override
	             public void onDownloadStarted(String userInfo,DMOAssetDownloader downloader)
	             {
	               
	               // Add the download to the current list
				   currentDownload.put(userInfo, downloader) ;
	               
	               if (DMOConstants.DEBUG_LOGGING){
	            	   Log.d(DMOConstants.TAG,"Added Current Download. Total is "+currentDownload.size());
	               }
	          	   assetDownloaderDelegate.onAssetDownloadStarted(userInfo);
	            }                                            
	             
	             // Callback when the download is complete 
	             @Override
	             public void onDownloadComplete(String userInfo)
	             {   
	            	 // Marks the asset named by userInfo as downloaded before telling the
	            	 // delegate.
	            	 markAssetNamed(userInfo, true);
	   		         
	            	 if (DMOConstants.DEBUG_LOGGING){
	            		 Log.d(DMOConstants.TAG, "Completed Current Download. Total is "+currentDownload.size());
	            	 }
	            	 
	                 assetDownloaderDelegate.onAssetDownloadComplete(userInfo);

	                 // Remove the download from the current list; all are finished when none runs and none waits
	                 synchronized (currentDownload) {
	                 currentDownload.remove(userInfo);

	                 // All downloads count as finished only when none is running and none is
	                 // waiting. Checking both under the lock keeps the looper loop from moving an
	                 // item between the queue and the map in the middle of the check.
	                 if ((currentDownload.size() == 0) && (queue.peek() == null)) {
	                	 assetDownloaderDelegate.onAssetDownloadAllFinished();
	                 }
	                 }
	            
	             }
	             
	             // callback when the download is cancelled
	             @Override
	             public void onDownloadCancelled(String userInfo)
	             {                                            
	           
	                 // Remove the download from the current list
	                 synchronized (currentDownload) {
	                 currentDownload.remove(userInfo);
	                 }
	                 assetDownloaderDelegate.onAssetDownloadCancelled(userInfo);

	             }
	             
	             // Callback for when the dowload fails
	             @Override
	             public void onDownloadFailed(String userInfo, Exception ex)
	             {                                            
	            	 // A failure clears the downloaded mark of the asset named by userInfo and
	            	 // removes its downloader from the running map.
	            	 markAssetNamed(userInfo, false);
	            	 synchronized (currentDownload) {
	            	 currentDownload.remove(userInfo);
	            	 }
	                 assetDownloaderDelegate.onAssetDownloadFailed(userInfo, ex);
	             }
	             
	             // Callback for the progress update
	             @Override
	             public void onDownloadProgressUpdate(String userInfo, float fProgress,long n)
	             {                                           
	               
	              assetDownloaderDelegate.onAssetDownloadProgressUpdate(userInfo, fProgress);
	              totalDataDownloaded += fProgress;
	              // The overall percentage is the accumulated progress times 100, divided by the
	              // summed server sizes of every asset queued so far, truncated to a whole number.
	              float totalPercentDownload = (int)(totalDataDownloaded*100/	totalFileSize);
	              if (DMOConstants.DEBUG_LOGGING){
	            	  Log.d(DMOConstants.TAG," total downloadded " + totalPercentDownload+"%"+", total data downloaded: "+totalDataDownloaded + ", totalFileSize: " +totalFileSize + ", currentFileSize: " + n);
	              }
	              assetDownloaderDelegate.onAssetDownloadTotalProgressUpdate(totalPercentDownload);
	             }
	             
	         }; //end downloadlistener
	         
	         download.addDownloadListener(dlListener);
	         
	         // Grows the total used by the overall percentage; it is never reset here.
	         totalFileSize += asset.getFileSizeOnServer();
	         // Add the download to the queue
	         synchronized (currentDownload) {
	         // Offered under the currentDownload lock because the looper-thread loop polls the
	         // queue under the same lock.
	         queue.offer(download);
	         }
		     if (DMOConstants.DEBUG_LOGGING){
				Log.d(DMOConstants.TAG,assetName+" has been added to download queue");
			 }
		     resumeDownloadQueue();
	}

	
	// Suspends the download queue
		public void suspendDownloadQueue()
		{
		    // Stops the looper loop after its current pass. Queued downloaders stay queued and
		    // running ones are not cancelled.
		    contDl = false;
		    
		    if (DMOConstants.DEBUG_LOGGING){
		    	Log.d(DMOConstants.TAG, "Downloads Suspended");
				   for (DMOAssetDownloader dlItem : queue) {
					Log.d(DMOConstants.TAG, dlItem.getItem().getUserInfo());
				}
			  }
		}
		
	
	
	/**
	 * Queues a download for every local asset not marked downloaded, passing the asset name as
	 * userInfo so that completion and failure callbacks can mark it. It returns how many were
	 * queued and stores that count in totalNumberOfAssetsToDownload.
	 */
	public int resumeDownloadingAssets(
			DMOAssetDownloaderDelegateProtocol assetDownloaderDelegate)
			
	{
		Log.e("", "333");
		Log.i("", "Resume downloading.");
		
		int numberOfAssetsToDownload = 0;
		try
		{   
			// queue every asset of the local catalog that is not downloaded yet
			Collection<DMOAsset> localCatalog = getCurrentLocalAssetCatalog().values();
			
			if (DMOConstants.DEBUG_LOGGING){
		    	Log.d(DMOConstants.TAG,"local catalog size: "+localCatalog.size());
		    }
			
			for (DMOAsset asset : localCatalog) {
				if (!asset.isDownloaded()) {
					if (DMOConstants.DEBUG_LOGGING){
				    	Log.d(DMOConstants.TAG,"fileName: "+asset.getFileName());
				    }
					
					try {
					downloadAssetNamed(asset.getAssetName(), 
							asset.getAssetVersion(),
							asset.isArchive(), 
							asset.isCompoundAsset(),
							asset.getAssetName(), assetDownloaderDelegate);
					} catch (RuntimeException e) {
						// this asset cannot be queued: report it and go on with the others
						assetDownloaderDelegate.onAssetDownloadFailed(asset.getAssetName(), e);
						// An asset that cannot be queued is reported to the delegate as failed and
						// is not counted. The remaining assets are still queued.
						continue;
					}
					
					numberOfAssetsToDownload++;
					
				}
			}
			
			
	    }
		catch(Exception exception)
		{
	     
		} finally {
			// Stored in finally, so the count of assets queued so far is kept even when the loop
			// ends early on an exception.
			totalNumberOfAssetsToDownload = numberOfAssetsToDownload;
		}
		
		return numberOfAssetsToDownload;
	}
	
	// Resumes the download queue
		public void resumeDownloadQueue()
		{

			// Must be set before the loop is posted, because the loop only runs while this flag is
			// true.
			contDl = true;
			try {
				// Blocks until the looper thread has created handler, so handler.post never sees
				// null.
				handlerReady.await();
			} catch (InterruptedException e) {
				throw new RuntimeException("Interrupted while waiting for the download thread", e);
			}
		    handler.post(new Runnable() {
				   public void run() {

			  	// Runs on the looper thread until the queue is empty or the queue is suspended. It
			  	// starts queued downloaders in FIFO order while fewer than maximumDownloads are in
			  	// the running map.
			  	while(contDl)
				{                            
				  	  // Check if we have too many downloads in progress (the download threads change the list and queue too)
				      synchronized (currentDownload) {
				      if ((currentDownload.size() < maximumDownloads) && (queue.peek()!=null)) {
				       
				          DMOAssetDownloader dl = queue.poll();                                  
				                // DownDown we go
				                dl.startDownload() ;
				       }
				      }
				   
				   
					// If the queue is now empty, then suspend downloads
				       if (queue.peek() == null)  {
				           // Stops the loop once nothing is waiting. Later calls to
				           // downloadAssetNamed restart it through resumeDownloadQueue.
				           contDl = false;
				       }

				}}});
			  
		    	
			  if (DMOConstants.DEBUG_LOGGING){
				Log.d(DMOConstants.TAG, "Downloads Resumed: ");
			   	   for (DMOAssetDownloader dlItem : queue) {
					Log.d(DMOConstants.TAG, dlItem.getItem().getUserInfo());
				}
			  }
		}
		
		public int pendingDownloads()
		{
			// Counts only waiting downloaders, not running ones.
			return queue.size();
		}
		
		/**
		 * Empties the queue first, then cancels every running downloader and clears the running
		 * map, all under the currentDownload lock so that the looper loop cannot start a new
		 * download in between.
		 */
		public void stopAllDownloads()
		{
		    synchronized (currentDownload) {
		    queue.clear();
		    Iterator<DMOAssetDownloader> iterator;
		    // Loops over a copy, so removals made by onDownloadCancelled on this thread cannot
		    // change the collection being iterated.
		    List<DMOAssetDownloader> listDowns = new ArrayList <DMOAssetDownloader>(currentDownload.values());
		    for(DMOAssetDownloader dler : listDowns){
		    	dler.cancelDownload();
		    }
		   
		    currentDownload.clear();
		    
			  if (DMOConstants.DEBUG_LOGGING){
				Log.d(DMOConstants.TAG, "Downloads Resumed: ");
			   
	                iterator = queue.iterator();
	                
					while (iterator.hasNext()) {
						DMOAssetDownloader dlItem = iterator.next();
						Log.d(DMOConstants.TAG, "Queued Downloads Cancelled");
					}
				   
			  }
		}
		}
		
		
	
	/**
	 * Canonical paths resolve "." and ".." segments and links. A name counts as inside only when
	 * its resolved path starts with the documents directory's path plus a trailing separator. A
	 * resolution error counts as outside.
	 */
	private boolean isInsideDocsDir(String fileName) {
		try {
			String basePath = new File(docsDir + "/").getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			String targetPath = new File(docsDir + "/" + fileName).getCanonicalPath();
			return targetPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Picks the staging or live base address, each ending in "/", to which the API path is
	 * appended.
	 */
	private String serverToUse() {
		
		String useServer;
        
        if (useStagingServer==true)
            useServer = "http://staging.asset-server.example:8080/amps/api/";
        else
            useServer = "https://live.asset-server.example/amps/api/";
        
        return useServer;
	}

	/**
	 * Adds server assets missing from the local catalog, but only an entry whose version equals
	 * the highest one listed for its name. Once an entry is added, later entries with that name
	 * find it listed and are skipped.
	 */
	public void appendNewServerAssetsToLocalAssetCatalog() {
		
		String latestServerVer = null;
		for (DMOAsset serverAsset : getServerAssetCatalog()) {
			if (!isAssetListedInCatalogNamed(serverAsset.getAssetName())){
				latestServerVer = latestVersionForAssetNamed(serverAsset.getAssetName());
				if(serverAsset.getAssetVersion().equals(latestServerVer)){
					getCurrentLocalAssetCatalog().put(serverAsset.getAssetName(), serverAsset);
				}
			}
		}
			
	}
	
	//get current download hashmap:
	public HashMap<String, DMOAssetDownloader> getCurrentDownload()
	{
		// Returns the live map that the download callbacks and the loop change, not a copy.
		return currentDownload;
	}
	
	public List<DMOAsset> getServerAssetCatalog()
	{
		return serverAssetCatalog;
	}
	
	public HashMap<String, DMOAsset> getCurrentLocalAssetCatalog()
	{
		return currentLocalAssetCatalog;
	}

	//set maximum concurrent downloads, default is 2
	public void setMaxConcurrentDownloads(int max){
		// Takes effect on the loop's next pass. Running downloads are not stopped when the value
		// is lowered.
		this.maximumDownloads = max;
	}
	

	//Report the download state of the asset list from server 
	public boolean getDownloadState(){
		return assetCatalogDownloaded;
	}
	
	//Set minimum file space in megabytes
	public void setMinFileSpace(int minFileSpace){
		this.minFileSpace = minFileSpace;
	}
	
	//Get minimum file space in megabytes
	public int getMinFileSpace(){
		return minFileSpace;
	}
	
	//Get network use wifi only
	public boolean getNetworkUseWifiOnly(){
		return useWifiOnly;
	}
	
	//Set true to use Wifi only
	public void setNetworkUseWifiOnly(boolean useWifiOnly){
		this.useWifiOnly = useWifiOnly;
	} 
}
