/*
 * Holds a notification's name and an object, fixed at creation through
 * notificationWithNameAndObject; DMOAnalytics reads only the name, for its debug log.
 */
package com.welteno.mocha;

public class NSNotification extends NSObject {

    public static NSNotification notificationWithNameAndObject(String name, Object object) {
        return new NSNotification(name, object);
    }

    private final String name;
    private final Object object;

    private NSNotification(String name, Object object) {
        this.name = name;
        this.object = object;
    }

    public String name() {
        return name;
    }

    public Object object() {
        return object;
    }
}
