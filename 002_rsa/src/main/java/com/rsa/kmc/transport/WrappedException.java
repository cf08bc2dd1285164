/*
 * Unchecked exception with no behaviour of its own; each of its six constructors forwards its
 * arguments unchanged to the matching SerializationRuntimeException constructor.
 */
package com.rsa.kmc.transport;

public class WrappedException extends SerializationRuntimeException {
    private static final long serialVersionUID = 1L;

    public WrappedException() { super(); }

    public WrappedException(Exception e) { super(e); }

    public WrappedException(String message) { super(message); }

    public WrappedException(String message, Exception e) { super(message, e); }

    public WrappedException(Throwable t) { super(t); }

    public WrappedException(String message, Throwable t) { super(message, t); }
    }
