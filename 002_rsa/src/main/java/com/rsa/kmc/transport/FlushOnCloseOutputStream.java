package com.rsa.kmc.transport;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that delegates to another OutputStream, except close() call modified to flush instead.
 */
final class FlushOnCloseOutputStream extends FilterOutputStream {
    FlushOnCloseOutputStream(OutputStream output) {
        super(output);
    }

    @Override
    public void close() throws IOException {
        flush();
    }
}
