package com.zalmevia.ampslib;

public class DMOConstants {

	public static final String TAG = "DMOAssetManager";		// log tag of the asset manager
	public static final boolean DEBUG_LOGGING = false;		// log debug details (off in release builds)
	
}
