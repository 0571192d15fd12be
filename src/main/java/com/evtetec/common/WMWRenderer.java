/*
 * Bridges a GLSurfaceView to the native "wmw" library: surface and frame callbacks go to native
 * methods, and native touch methods are exposed for the view to call. The first surface creation
 * resolves the APK path, moves old .db files into the internal data folder, reads the SKUMarket
 * metadata and calls rendererInit; later creations only reload native context data. Screenshots
 * are requested through the static willCapture flag, taken inside onDrawFrame by savePixels, and
 * handed back through the static mSavedBitmap.
 */
package com.evtetec.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WMWRenderer implements GLSurfaceView.Renderer {

	/**
	 * The library must be loaded before any native method below is called, so it is loaded once
	 * when the class initialises.
	 */
	static
	{
		// Load wmw lib
		System.loadLibrary("wmw");
	}
    
	/**
	 * Both flags are static, so they outlive a single renderer instance: a new renderer after the
	 * first one goes straight to the reload and resize-notify paths.
	 */
	private static boolean _rendererInitialised;
    private static boolean _alreadyStarted;
    protected boolean _useExternalStorage = true;
    private Context _context;

    private String _activityPackageName;
    
    public WMWRenderer(Context ctx, String activityPackageName) {
    	this._context = ctx;
    	this._activityPackageName = activityPackageName;
        
    }
    
	@Override
	public void onDrawFrame(GL10 gl)
	{
		rendererDrawFrame();
		
		// The flag is cleared under the same lock that getBitmapScreenCaptured and screenCaptured
		// use to set it, so one request yields one capture.
		if (willCapture) {
			synchronized (_context) {
				willCapture = false;
			}			

			// run is called directly, not start, so savePixels executes on the rendering thread
			// while this frame's GL context is current.
			new ScreenCaptureThread(gl).run();
		}		
	}
	
	/**
	 * Recycles any previous capture, flags a new one, then spins until savePixels stores a bitmap
	 * or sets error; the caller must not be the rendering thread, or the frame that does the
	 * capture never runs.
	 */
	public Bitmap getBitmapScreenCaptured()
	{
		synchronized(_context)
		{
			if(mSavedBitmap != null)
			{
				mSavedBitmap.recycle();
				mSavedBitmap = null;
			}

			willCapture = true;
		}

		//wait for the bitmap to be saved
		error=false;
		while(mSavedBitmap == null && !error)
		{
		}
		return mSavedBitmap;
	}
	
	private boolean error=false;
	/**
	 * Issues the same capture request as getBitmapScreenCaptured but returns at once; the result
	 * appears later in mSavedBitmap.
	 */
	public void screenCaptured()
	{
		synchronized (_context) {
			if (mSavedBitmap != null) {
				mSavedBitmap.recycle();
				mSavedBitmap = null;
			}

			willCapture = true;
		}

		error = false;
	}

	/**
	 * Reads the framebuffer, builds an RGB_565 bitmap from it, publishes it in mSavedBitmap and
	 * writes a PNG copy to external storage; x and y are ignored and reading always starts at the
	 * origin.
	 */
	private void savePixels(int x, int y, int w, int h, GL10 gl) {
		if (gl == null) {
			error = true;
			return;
		}

		synchronized (_context)
		{
			if (mSavedBitmap != null) {
				mSavedBitmap.recycle();
				mSavedBitmap = null;
			}
		}

		try {
			int size = w * h;
			// Four bytes per RGBA pixel, e.g. a 2x2 surface needs 16 bytes.
			ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
			bb.order(ByteOrder.nativeOrder());
			gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
			int b[] = new int[size];
			bb.asIntBuffer().get(b);

			// GL rows start at the bottom, so the bitmap is filled upside down
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			// Starting at offset size - w with stride -w writes the last GL row first; for w=4,
			// h=3 the first bitmap row comes from indices 8 to 11.
			bmp.setPixels(b, size - w, -w, 0, 0, w, h);

			// swap the red and blue channels of every RGB565 pixel
			short sb[] = new short[size];
			ShortBuffer sbuf = ShortBuffer.wrap(sb);
			bmp.copyPixelsToBuffer(sbuf);
			for (int i = 0; i < size; i++) {
				short value = sb[i];
				// Bits 0-4 move to 11-15, green bits 5-10 stay, and bits 11-15 move to 0-4;
				// masking with 0xf800 after widening drops the sign bits so the shift yields 0 to
				// 31.
				sb[i] = (short) (((value & 0x1f) << 11) | (value & 0x7e0) | ((0xf800 & value) >> 11));
			}
			((Buffer) sbuf).rewind();
			bmp.copyPixelsFromBuffer(sbuf);

			// Setting the bitmap here ends the wait in getBitmapScreenCaptured even if the PNG
			// write below fails.
			mSavedBitmap = bmp;

			// Failures while writing the file are only printed; only a missing storage folder sets
			// error here.
			try {
				String sdCardFilePath = Environment.getExternalStorageDirectory().getPath();
				File sdDir = new File(sdCardFilePath);
				if(!sdDir.exists()){
					error = true;
				} else
				{
					File myFile = new File(sdCardFilePath + "/screenshot.png");
					if (myFile.exists()) {
						myFile.delete();
					}
					if(Constants.LOGGING) Log.i("",	"**screenshot SAVED at " + sdCardFilePath	+ "/screenshot.png");

					FileOutputStream out = new FileOutputStream(sdCardFilePath + "/screenshot.png");
					try {
						bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
					} finally {
						out.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Any failure before the bitmap is stored sets error, which releases the waiting
			// caller with a null result.
			error = true;
			e.printStackTrace();
		}
	}

	
	public static Bitmap mSavedBitmap;
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// The first surface size starts the native renderer; every later size goes through
		// notifyScreenResized, and both record the size used by screen captures.
		if(!_rendererInitialised)
		{
			_rendererInitialised = true;
			rendererResized(width, height);
			this.width=width;
			this.height=height;
		}
		else
		{
			notifyScreenResized(width, height);
			this.width=width;
			this.height=height;
		}		
	}
	
	public static boolean isStorageAvailable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public static long getFreeSpaceSize() {

		if (!isStorageAvailable())
			return 0;

		File root = Environment.getExternalStorageDirectory();
		if (root != null) {
			StatFs fsInfo = new StatFs(root.getPath());
			// The cast to long before multiplying keeps large volumes from overflowing int, e.g.
			// 2,000,000 blocks of 4096 bytes.
			return (long) fsInfo.getAvailableBlocks() * fsInfo.getBlockSize();
		}

		return 0;
	}	
	
	
	// Root of the external storage, or empty when it isn't mounted
	public static String getRootPath()
	{
		if(!isStorageAvailable())
			return "";
		
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	// Moves old .db files from external storage into the internal data folder
    public String getAppDataPath(String pkgName ) 
    {
		// If the internal data folder already has files, nothing is moved; otherwise each file
		// whose name contains ".db" is copied from the external app folder and deleted once the
		// copy succeeds.
		String path = Environment.getExternalStorageDirectory().getPath();

		path += "/Android/data/" + pkgName + "/files";
		String localPath = _context.getFilesDir().toString();
		
		String appDataSharedPathLocal = localPath + "/data/";

		File pathLocal = new File(appDataSharedPathLocal);
		
		
		if(pathLocal.exists() && pathLocal.listFiles().length >0)
		{
			File [] files = pathLocal.listFiles();

			for (int i = 0; i < files.length; i++) {
				String absPath = files[i].getAbsolutePath();
				String fileName = files[i].getName();
			}			
		}
		else
		{
			try 
			{
				File p = new File(path);
				// When the external folder does not exist listFiles gives null, and the exception
				// from reading its length is caught below.
				File [] files = p.listFiles();
				
				if(p.exists() && files.length >0)
				{
					for (int i = 0; i < files.length; i++) 
					{
						String absPath = files[i].getAbsolutePath();
						String fileName = files[i].getName();
						if(fileName.contains(".db"))
						{
							File newPath = new File(appDataSharedPathLocal);
							
							boolean needToCopy = true;
							if(!newPath.exists())
								needToCopy = newPath.mkdirs();
							
							if(needToCopy)
							{
								String newFilePath = appDataSharedPathLocal+fileName;
								
								// the old file goes only once it is copied
								if(copyfile(_context, absPath, newFilePath))
									files[i].delete();
							}
						}
					}					
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}	
		}

		return appDataSharedPathLocal;
	}    
	
    /**
     * Copies in 1 KB chunks and returns true only after both streams are closed without error; any
     * exception leaves the result false.
     */
    private boolean copyfile(Context c, String filePath, String newFilePath) 
    {    
        boolean isSuccess = false;
        try {                
	        File f1 = new File(filePath);                 
	        File f2 = new File(newFilePath);                 
	        InputStream in = new FileInputStream(f1);                     
	        OutputStream out = new FileOutputStream(f2);                     
	        byte[] buf = new byte[1024];                 
	        int len;                 
	        
	        while ((len = in.read(buf)) > 0)
	        {
	        	out.write(buf, 0, len);
	        }
	                 
	        in.close();                
	        out.close();                
	        Log.i("","***file copied: " + newFilePath);                 
	        isSuccess = true;                 
        }
        catch (FileNotFoundException ex) 
        {                 
            ex.printStackTrace();              

        }
        catch (IOException e) 
        {                 
                e.printStackTrace();             
        }             
        return isSuccess;
    }	
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{		
		// The native side already holds its state after the first start, so later surface
		// creations only reload context-bound data such as GL resources.
		if(_alreadyStarted)
		{
			rendererReloadContextData();
		}
		else
		{
			_alreadyStarted = true;
			
			String packagePath = "";
			String dataPath = "";
			PackageManager pacMan = _context.getPackageManager();
			try {
				// Lookup failures are swallowed, leaving packagePath empty; the dataPath read here
				// is replaced by getAppDataPath below.
				ApplicationInfo appInfo = pacMan.getApplicationInfo(_activityPackageName, 0);
				packagePath = appInfo.sourceDir;
				dataPath = appInfo.dataDir;
			} catch (Exception e) {
			} 			

			dataPath = getAppDataPath(_activityPackageName);
			
		    try{
		        File path = new File(dataPath);	    
		        System.out.println("WMWRenderer: " + path.toString());

		        //create folder
		        path.mkdirs();

		        //create nomedia file to hide the folder
		        File noMedia = new File(dataPath + "/.nomedia");
		        // An empty .nomedia file keeps media scanners out of the data folder; an existing
		        // file is left as is.
		        noMedia.createNewFile();
		      }
		      catch(IOException e){
		        System.out.println("exp file wasn't created: " + e.toString());
		      }			
			
			String skuString = null;
			
			PackageManager manager = _context.getPackageManager();
			try
			{
				// Requires the context to be a BaseActivity; a missing package falls back to
				// "google" as the SKU string.
				ApplicationInfo ai = manager.getApplicationInfo(((BaseActivity)_context).getComponentName().getPackageName(), PackageManager.GET_META_DATA);
				Object value = ai.metaData.getString("SKUMarket");
								
				String string = (String)value;
				skuString=string;
				// The comparison ignores case, so "Google" still counts as a Google build.
				if(!string.toLowerCase().equals("google"))
				{
					Constants.GOOGLE_BUILD=false;
				}
				
			} catch (PackageManager.NameNotFoundException e) {
				skuString = "google";
			}
			
			
			rendererInit(packagePath, dataPath, _context, skuString);
		}
		((BaseActivity)_context).createPurchaseHandler();
	}

	private native void rendererDrawFrame();
	private native void rendererResized(int width, int height);
	private native void notifyScreenResized(int width, int height);
	private native void rendererReloadContextData();
	private native void rendererInit(String packagePath, String dataPath, Context c, String app);
      
    public native void rendererTouchBegan(int usedTouches, float[] xPos, float[] yPos,int [] ids);
    public native void rendererTouchMoved(int usedTouches, float[] xPos, float[] yPos,float[] xLastPos,float[] yLastPos,int [] ids);
    public native void rendererTouchEnded(int usedTouches, float[] xPos, float[] yPos,int [] ids); 
    
    /**
     * Static, so a capture request is visible to whichever renderer draws the next frame.
     */
    private static boolean willCapture=false;
    private int width;
    private int height;
    
    class ScreenCaptureThread extends Thread
	{
    	public ScreenCaptureThread(GL10 gl)
    	{
    		this.gl=gl;
    	}
    	
    	private GL10 gl;
		
		@Override
		public void run()
		{
			// width and height come from the last onSurfaceChanged, so captures before the first
			// resize read a 0x0 area.
			savePixels(0, 0, width, height, gl);			
		}
	}
    
}
