/*
 * Carries an exception as an error value; errorWithException is its only way in, getException its
 * way out.
 */
package com.welteno.mocha;

public class NSError extends NSObject {

    public static NSError errorWithException(Exception exception) {
        return new NSError(exception);
    }

    private final Exception exception;

    private NSError(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
