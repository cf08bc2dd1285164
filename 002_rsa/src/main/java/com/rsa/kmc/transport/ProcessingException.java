package com.rsa.kmc.transport;

/**
 * Signals a processing failure; each constructor passes its message and cause unchanged to the
 * superclass.
 */
public class ProcessingException extends SerializationRuntimeException {

    /**
     *
     * @param message - additional information regarding the underlying cause of the exception.
     */
    public ProcessingException(String message) {
        super(message);
    }

    /**
     *
     * @param cause - underlying cause of the exception.
     */
    public ProcessingException(Throwable cause) {
        super(cause);
    }

    /**
     *
     * @param message - additional information regarding the underlying cause of the exception.
     * @param cause - underlying cause of the exception.
     */
    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
