// Stand-in replacement for the outside commons library: written from this project's callers.
package com.experitest.commons.outcome;

import java.io.Serializable;

/** A result that holds a value, or is empty and says why in its message. */
public class Value<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final T value;
    private final String message;

    public Value(T value, String message) {
        this.value = value;
        this.message = message;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public String getMessage() {
        return message;
    }

    public T get() {
        return value;
    }
}
