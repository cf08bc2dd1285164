/*
 * Serializes a symmetric algorithm as three named fields: key size, mode and cipher name. writeTo
 * takes the three values from an Algorithm and passes each to ChannelValueWriter with its
 * precomputed field-name bytes and the caller's buffer. readFrom looks the same three fields up in
 * a decoded map through MapValueReader, using the caller's keyName, and rebuilds them as a
 * SymmetricAlgorithm. A single shared instance is used, since the class keeps no per-call state.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.Algorithm;
import com.rsa.kmc.KMException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class AlgorithmSerializer extends SerializerBase {
    private static final String CIPHER_KEY = ".cipher";

    private static final String MODE_KEY = ".mode";

    private static final String KEY_SIZE_KEY = ".keySize";

    /**
     * Field names are encoded once here and reused on every write; readFrom uses the string forms
     * instead.
     */
    private static final byte[] CIPHER_KEY_BYTES = FieldNames.getBytes(CIPHER_KEY);

    private static final byte[] MODE_KEY_BYTES = FieldNames.getBytes(MODE_KEY);

    private static final byte[] KEY_SIZE_KEY_BYTES = FieldNames
            .getBytes(KEY_SIZE_KEY);

    static final AlgorithmSerializer INSTANCE = new AlgorithmSerializer();

    private AlgorithmSerializer() {
        // nothing to be done here
    }

    public void writeTo(final Object value, final WritableByteChannel out,
            final ByteBuffer buff) throws KMException {
        // A value that is not an Algorithm fails here with ClassCastException.
        final Algorithm algorithm = (Algorithm) value;
        final Integer keysize = new Integer(algorithm.getKeySize());
        final String mode = algorithm.getMode();
        final String type = algorithm.getName();

        ChannelValueWriter.writeValue(out, keysize, buff, KEY_SIZE_KEY_BYTES);
        ChannelValueWriter.writeValue(out, mode, buff, MODE_KEY_BYTES);
        ChannelValueWriter.writeValue(out, type, buff, CIPHER_KEY_BYTES);
    }

    public Object readFrom(final Map decoded, final StringBuffer keyName)
            throws KMException {
        final String algoType = (String) MapValueReader.readValue(
                StringCodec.INSTANCE, decoded, keyName, CIPHER_KEY);

        final String mode = (String) MapValueReader.readValue(
                StringCodec.INSTANCE, decoded, keyName, MODE_KEY);
        final Integer keyLength = (Integer) MapValueReader.readValue(
                IntegerEntryCodec.INSTANCE, decoded, keyName, KEY_SIZE_KEY);
        return new SymmetricAlgorithm(algoType, mode, keyLength);
    }

}
