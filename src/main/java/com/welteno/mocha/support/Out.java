package com.welteno.mocha.support;

/**
 * Holds a value that a method hands back through its parameter.
 */
public class Out<T> {

    private T value;

    public Out() {
    }

    public boolean hasValue() {
        return value != null;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
