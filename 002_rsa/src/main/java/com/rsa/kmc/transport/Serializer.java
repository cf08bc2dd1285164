package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

/**
 * Base class for serializers that write a value to a channel and read it back from a map.
 */
public abstract class Serializer {
    private static final String UNIMPLEMENTED_MESSAGE = "Implementation error.";

    Serializer() {
        // package scope to prevent extension
    }

    public void writeTo(final Object def, final WritableByteChannel output, final ByteBuffer assistBuffer) throws KMException {
        throw new Error(UNIMPLEMENTED_MESSAGE);
    }

    public Object readFrom(final Map map, final StringBuilder parent) throws KMException {
        throw new Error(UNIMPLEMENTED_MESSAGE);
    }
}
