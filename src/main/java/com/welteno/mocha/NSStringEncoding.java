/*
 * Text encodings that StringUtil maps to Java charset names.
 */
package com.welteno.mocha;

public enum NSStringEncoding {
    ASCII,
    UTF8,
    UTF16
}
