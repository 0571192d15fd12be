/*
 * Maps an encoding to its Java charset name; UTF8 and any other value fall through to the default
 * "UTF-8".
 */
package com.welteno.mocha.support;

import com.welteno.mocha.NSStringEncoding;

public class StringUtil {

    public static String stringEncodingToString(NSStringEncoding encoding) {
        switch (encoding) {
        case ASCII:
            return "US-ASCII";
        case UTF16:
            return "UTF-16";
        default:
            return "UTF-8";
        }
    }
}
