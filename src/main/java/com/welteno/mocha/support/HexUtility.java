/*
 * Turns bytes into lowercase hex text, two digits per byte, high digit first.
 */
package com.welteno.mocha.support;

public class HexUtility {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String toHexString(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0xf masks off sign extension, so byte -1 (0xff) gives "f" twice rather than a
            // negative index.
            result.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
        }
        return result.toString();
    }
}
