// Stand-in replacement for the outside image-agent library: written from this project's callers.
package com.experitest.image.agent;

/**
 * An unchecked failure with a cause (may be null) and a message. The error code ("INTERNAL_ERROR",
 * "USER_INPUT_ERROR") is accepted but not kept: nothing here reads it.
 */
public class InternalException extends RuntimeException {

    public InternalException(Throwable cause, String message, String errorCode) {
        super(message, cause);
    }
}
