/*
 * Unchecked exception with a message, a cause or both. Its constructors are package-private, so
 * only this package creates it.
 */
package com.rsa.kmc.transport;

public class KeyRuntimeException extends RuntimeException {

    KeyRuntimeException(String message, Exception cause) {
        super(message, cause);
    }

    KeyRuntimeException(String message) {
        super(message);
    }

    KeyRuntimeException(Exception cause) {
        super(cause);
    }

}
