/*
 * Serializes a SealedBlob as three tagged values and rebuilds one from a parsed map. writeTo emits
 * the blob's data under .certData, its version under .hashIterationCount and its MAC under
 * .serverAuthChallenge; readFrom reads those same tags back, the byte arrays through
 * ArmoredBytesCodec and the count through IntegerSerializer, and passes them to the SealedBlob
 * constructor in data, count, MAC order. The class holds no state and is used through INSTANCE.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class CertDataCodec extends Serializer
{
    private static final String CERT_DATA_TAG = ".certData";
    private static final String HASH_ITERATION_TAG = ".hashIterationCount";
    private static final String SERVER_AUTH_CHALLENGE_TAG = ".serverAuthChallenge";

    /**
     * Tag bytes are encoded once at class load and reused by every writeTo call.
     */
    private static final byte[] CERT_DATA_TAG_BYTES = ByteUtils.toUtf8Bytes(CERT_DATA_TAG);
    private static final byte[] HASH_ITERATION_TAG_BYTES = ByteUtils.toUtf8Bytes(HASH_ITERATION_TAG);
    private static final byte[] SERVER_AUTH_CHALLENGE_TAG_BYTES = ByteUtils.toUtf8Bytes(SERVER_AUTH_CHALLENGE_TAG);

    /**
     * The private constructor leaves this as the only instance.
     */
    static final CertDataCodec INSTANCE = new CertDataCodec();
    
    private CertDataCodec()
    {
    }

    @Override
    public void writeTo(Object value, WritableByteChannel out, ByteBuffer buffer) throws KMException
    {
        // value must be a SealedBlob, or the cast throws ClassCastException.
        SealedBlob sealedBlob = (SealedBlob)value;
        
        byte[] ciphertext = sealedBlob.getData();
        int hashIterationCount = sealedBlob.getVersion();
        byte[] mac = sealedBlob.getMac();

        ValueWriter.writeValue(out, ciphertext, buffer, CERT_DATA_TAG_BYTES);
        ValueWriter.writeValue(out, hashIterationCount, buffer, HASH_ITERATION_TAG_BYTES);
        ValueWriter.writeValue(out, mac, buffer, SERVER_AUTH_CHALLENGE_TAG_BYTES);
    }
    
    @Override
    public Object readFrom(Map map, StringBuilder path) throws KMException
    {
        // Tag names match the ones writeTo uses, so each written field is read back into the same
        // constructor slot.
        byte[] encryptedCertData = (byte[])MapPathReader.readValue(ArmoredBytesCodec.INSTANCE, map, path, CERT_DATA_TAG);
        int hashIterationCount = (Integer)MapPathReader.readValue(IntegerSerializer.INSTANCE, map, path, HASH_ITERATION_TAG);
        byte[] serverAuthChallenge = (byte[])MapPathReader.readValue(ArmoredBytesCodec.INSTANCE, map, path, SERVER_AUTH_CHALLENGE_TAG);
        
        return new SealedBlob(encryptedCertData, hashIterationCount, serverAuthChallenge);
    }
}
