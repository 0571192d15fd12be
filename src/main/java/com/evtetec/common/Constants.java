/*
 * Holds global build flags, store SKUs, placeholder keys, share-target activity names and the
 * share-target enum as mutable static fields.
 */
package com.evtetec.common;

public class Constants {
	public static boolean LOGGING=true;
	/**
	 * DEBUG copies LOGGING once, when the class is initialised, so later changes to LOGGING do not
	 * reach it.
	 */
	public static boolean DEBUG=LOGGING;
	/**
	 * WMWRenderer.onSurfaceCreated sets this to false when the SKUMarket metadata is not "google".
	 */
	public static boolean GOOGLE_BUILD=true;
	public static String FULL_VERSION_LINK="http://www.amazon.com/gp/mas/dl/android?p=com.evtetec.WMW";
	public static String AMAZON_IAP_CRANKY_SKU="2206472";
	public static String GOOGLE_IAP_CRANKY_SKU="2206519";
	public static String GOOGLE_IAP_PUBLIC_KEY="YOUR_GOOGLE_PLAY_PUBLIC_KEY";
	public static String JAPAN_APP_ID="YOUR_JAPAN_APP_ID";
	public static String FACEBOOK_POST_ACTIVITY="com.facebook.katana.activity.photos.UploadPhotoActivity";
	public static String TWITTER_POST_ACTIVITY="com.twitter.android.PostActivity";
	public enum shareTarget {FACEBOOK,TWITTER}
}
