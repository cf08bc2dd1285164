/*
 * Base for serializers: both writeTo and readFrom throw an Error, so a subclass must override each
 * direction it is used for.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public abstract class SerializerBase {

    private static final String ERROR_MESSAGE = "Implementation error.";

    /**
     * Package-private, so only classes in this package can extend it.
     */
    SerializerBase() {
    }

    public void writeTo(final Object value, final WritableByteChannel out,
            final ByteBuffer buff) throws KMException {
        throw new Error(ERROR_MESSAGE);
    }

    public Object readFrom(final Map decoded, final StringBuffer keyName)
            throws KMException {
        throw new Error(ERROR_MESSAGE);
    }

}
