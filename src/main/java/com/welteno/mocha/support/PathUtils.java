package com.welteno.mocha.support;

import java.io.File;

public class PathUtils {

    /**
     * The path of name inside the folder dir.
     */
    public static String combine(String dir, String name) {
        return new File(dir, name).getPath();
    }
}
