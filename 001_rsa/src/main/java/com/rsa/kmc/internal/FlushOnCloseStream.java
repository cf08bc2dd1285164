package com.rsa.kmc.internal;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A FlushOnCloseStream output stream that always flushes when closed.
 * Closing does not close the underlying stream.
 *
 */
class FlushOnCloseStream extends FilterOutputStream {
    
    
    /**
     * Create a new FilterOutputStream to write data to the specified underlying 
     * output stream. 
     * @param out the underlying output stream
     * @throws IOException 
     */
    FlushOnCloseStream(OutputStream out) throws IOException {
        super(out);
    }
    
    
    /**
     * @see java.io.OutputStream#close()
     */
    public void close() throws IOException {
        // Only flushes. The wrapped stream stays open, so whoever created it must still close it.
        this.flush();
    }

}
