/* Part of the stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing), which no registry serves:
 * where in the user's purchase history a purchase updates request starts. */
package com.amazon.inapp.purchasing;

public class Offset {
    private final String encoded;

    private Offset(String encoded) {
        this.encoded = encoded;
    }

    public static Offset fromString(String encoded) {
        return new Offset(encoded);
    }

    @Override
    public String toString() {
        return encoded;
    }
}
