package com.rsa.kmc.internal;

import com.rsa.kmc.KMKey;

import javax.crypto.ShortBufferException;

/**
 * Header processor for input that carries no header.
 */
final class PassThroughHeader extends HeaderProcessor {
    
    // *** Constructors ***
    
    /**
     * Create a new pass-through header.
     */
    PassThroughHeader() {
    }
    
    
    // *** Methods ***
    
    /**
     * Do final processing of the header data. For a pass-through header no
     * processing is required and this method simply returns.
     */
    public int doFinal(KMKey key, byte[] out, byte[] outBuffer,
            int outOffset, boolean isInverted) throws ShortBufferException {
        // Marking the header finished lets the decrypter resolve the key and cipher on the first
        // call, without waiting for header bytes.
        finished = true;
        return 0;
    }
    
    /**
     * A pass-through header adds no bytes, so this method always returns 0.
     */
    public int outputSize(int len) {
        return 0;
    }
    
    /**
     * @return Returns 0 because a pass-through header adds no bytes.
     */
    
    public int outputSizeForKey(KMKey key, int len) {
        return 0;
    }
    
    /**
     * There is no header to read, so the header is declared finished
     * immediately.
     */
    public int parse(byte[] bytes, int offset, int len, boolean isInverted)
            {
        // Consumes nothing, so every byte passed in is left for the cipher.
        finished = true;
        return 0;
    }
}
