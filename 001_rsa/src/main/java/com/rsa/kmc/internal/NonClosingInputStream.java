package com.rsa.kmc.internal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose close() leaves the underlying stream open.
 */
class NonClosingInputStream extends FilterInputStream {
    
    NonClosingInputStream(InputStream stream) {
        super(stream);
    }
    
    /**
     * Lets a reader be closed while the caller keeps using the wrapped stream.
     */
    public void close() throws IOException {
        // Don't close the stream.
        return;
    }
}
