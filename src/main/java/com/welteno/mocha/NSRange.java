/*
 * Immutable pair of a start location and a length, both set once in the constructor and returned
 * unchanged.
 */
package com.welteno.mocha;

public class NSRange extends NSObject {

    private final int location;
    private final int length;

    public NSRange(int location, int length) {
        this.location = location;
        this.length = length;
    }

    public int location() {
        return location;
    }

    public int length() {
        return length;
    }
}
