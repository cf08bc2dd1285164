/*
 * Input stream wrapper whose close does nothing, so the underlying stream stays open for its owner
 * while reads pass through.
 */
package com.rsa.kmc.transport;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class NonClosingInputStream extends FilterInputStream {
    NonClosingInputStream(InputStream input) {
        super(input);
    }

    @Override
    public void close() throws IOException {
        // Drop calls to close()
    }
}
