package com.rsa.kmc.transport;

/**
 * Checked exception carrying a status message.
 */
public class KmcStatusException extends Exception {
    /**
     * Constructor
     * @param msg message
     */
    public KmcStatusException(String msg) {
        super(msg);
    }
}
