package com.welteno.mocha;

import com.welteno.mocha.support.Out;

import java.io.File;
import java.io.IOException;

public class NSFileManager extends NSObject {

    private static final NSFileManager defaultManager = new NSFileManager();

    public static NSFileManager defaultManager() {
        return defaultManager;
    }

    /**
     * Creates the folder at path with the folders above it; true when it is there afterwards.
     */
    public boolean createDirectoryAtPath(String path) {
        File dir = new File(path);
        return dir.mkdirs() || dir.isDirectory();
    }

    /**
     * Removes the file or folder (with its contents) at path; a failure is handed back through error.
     */
    public boolean removeItemAtPathAndError(String path, Out<NSError> error) {
        if (removeFile(new File(path))) {
            return true;
        }
        if (error != null) {
            error.setValue(NSError.errorWithException(new IOException("Could not remove " + path)));
        }
        return false;
    }

    private static boolean removeFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeFile(child);
            }
        }
        return file.delete();
    }
}
