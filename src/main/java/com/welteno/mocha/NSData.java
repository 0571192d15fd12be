/*
 * Wraps a byte array, comparing and hashing by content, so two NSData with equal bytes are equal.
 */
package com.welteno.mocha;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

public class NSData extends NSObject {

    public static NSData dataWithBytesNoCopy(byte[] bytes) {
        return new NSData(bytes);
    }

    private final byte[] bytes;

    private NSData(byte[] bytes) {
        // The array is stored as given and bytes() returns that same array, so later changes to it
        // show through this object.
        this.bytes = bytes;
    }

    public byte[] bytes() {
        return bytes;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NSData && Arrays.equals(bytes, ((NSData)obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
