/*
 * SerializationRuntimeException subtype that carries an optional message and cause. Every
 * constructor forwards its arguments unchanged to the matching superclass constructor, so the
 * class adds no state of its own.
 */
package com.rsa.kmc.transport;

public class WrapperException extends SerializationRuntimeException {
    private static final long serialVersionUID = 1L;

    public WrapperException() {
        super();
    }

    public WrapperException(Exception cause) {
        super(cause);
    }

    public WrapperException(String message) {
        super(message);
    }

    public WrapperException(String message, Exception cause) {
        super(message, cause);
    }

    public WrapperException(Throwable cause) {
        super(cause);
    }

    public WrapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
