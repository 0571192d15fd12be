/*
 * Loads the app's Info.plist from Android assets once, parses it as an XML property list into an
 * NSDictionary, and serves values from it. The constructor throws IllegalStateException if the
 * file cannot be opened. mainBundle keeps one instance, and bundleIdentifier reads its
 * "CFBundleIdentifier" entry.
 */
package com.welteno.mocha;

import com.welteno.mocha.support.Support;

import java.io.IOException;
import java.io.InputStream;

public class NSBundle extends NSObject {

    private static NSBundle mainBundle = null;
    /**
     * Created on the first call, which is when Info.plist is read.
     */
    public static NSBundle mainBundle() {
        if(mainBundle == null) {
            mainBundle = new NSBundle();
        }
        return mainBundle;
    }

    private final NSDictionary infoDictionary;

    public NSBundle() {
        try {
            InputStream inputStream = Support.getContext().getAssets().open("Info.plist");
            this.infoDictionary = (NSDictionary)NSPropertyListSerialization.propertyListWithStreamOptionsFormatAndError(inputStream, NSPropertyListSerialization.NSPropertyListReadOptions.Default, NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0, null);
            inputStream.close();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to open Info.plist", e);
        }
    }

    public NSDictionary infoDictionary() {
        return this.infoDictionary;
    }

    public String bundleIdentifier() {
        return (String)infoDictionary.get("CFBundleIdentifier");
    }
}
