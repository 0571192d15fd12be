/*
 * Wraps a URL string as given; absoluteString returns exactly what URLWithString received, with no
 * parsing or checking.
 */
package com.welteno.mocha;

public class NSURL extends NSObject {

    public static NSURL URLWithString(String URLString) {
        return new NSURL(URLString);
    }

    private final String URLString;

    private NSURL(String URLString) {
        this.URLString = URLString;
    }

    public String absoluteString() {
        return URLString;
    }
}
