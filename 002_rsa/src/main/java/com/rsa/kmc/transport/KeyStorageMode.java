/*
 * Lists the key storage modes and answers whether a string exactly matches one of their constant
 * names, using a set filled once when the enum loads.
 */
package com.rsa.kmc.transport;

import java.util.HashSet;
import java.util.Set;

/**
 * This class has the different modes of encryption.
 */
public enum KeyStorageMode {
    SERVER_PER_KEY,
    CLIENT_PER_ENCRYPTION,
    CLIENT_PRESERVED_CHARS;

    private static Set NAMES = new HashSet();

    static {
        for (KeyStorageMode value : values()) {
        	NAMES.add(value.toString());
        }
    }
    
    /**
     * Matching is case-sensitive, so "server_per_key" returns false; a null name also returns
     * false.
     */
    public static boolean isKnownName(String name) {
        return NAMES.contains(name);
    }
}
