/* Small working replacement for part of the Rentavik ad SDK: its logger, writing to android.util.Log. */
package com.rentavik.lib.util;

import android.util.Log;

import java.text.MessageFormat;

/**
 * Logger of the SDK. Messages with arguments are {@link MessageFormat} patterns.
 */
public final class LoggerExt {
    private static final LoggerExt INSTANCE = new LoggerExt();

    private LoggerExt() {/* hide constructor */}

    public static LoggerExt getInstance() {
        return INSTANCE;
    }

    public void logDebug(String aTag, String aMessage, Object... aArgs) {
        Log.d(aTag, format(aMessage, aArgs));
    }

    public void logInfo(String aTag, String aMessage, Object... aArgs) {
        Log.i(aTag, format(aMessage, aArgs));
    }

    public void logWarning(String aTag, String aMessage, Object... aArgs) {
        Log.w(aTag, format(aMessage, aArgs));
    }

    public void logError(String aTag, String aMessage, Object... aArgs) {
        Log.e(aTag, format(aMessage, aArgs));
    }

    private static String format(String aMessage, Object[] aArgs) {
        return aArgs.length == 0 ? aMessage : MessageFormat.format(aMessage, aArgs);
    }
}
