/*
 * Copies an input stream into an output stream in 8 KB chunks until end of stream and returns the
 * byte count; neither stream is closed here.
 */
package com.welteno.mocha.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

    public static long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buf = new byte[8 * 1024];
        long total = 0;
        for (int bytes = input.read(buf); bytes != -1; bytes = input.read(buf)) {
            output.write(buf, 0, bytes);
            total += bytes;
        }
        return total;
    }
}
