package com.welteno.mocha.support;

import com.welteno.mocha.NSError;

import java.lang.reflect.Method;

/**
 * A method called by its name on a target, as an Objective-C selector is sent.
 */
public class Selector {

    private final String name;

    public Selector(String name) {
        this.name = name;
    }

    /**
     * Calls the method of this name on target with args; a failure is handed back through error.
     */
    public Object invokeWithError(Out<NSError> error, Object target, Object... args) {
        try {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    }
                }
            }
            throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        } catch (Exception e) {
            if (error != null) {
                error.setValue(NSError.errorWithException(e));
            }
            return null;
        }
    }
}
