/*
 * Checked exception whose constructors take a cause, a message, or both, and pass them straight to
 * Exception.
 */
package com.rsa.kmc.transport;

public class KeyManagerException extends Exception {

    public KeyManagerException(Throwable e) {
        super(e);
    }

    public KeyManagerException(String message) {
        super(message);
    }

    public KeyManagerException(String message, Throwable e) {
        super(message, e);
    }
}
