/*
 * Writes a certificate data value and its pass value to a channel as two named entries, and
 * rebuilds a CertData from the same two names under a key path in a parsed map. Both directions
 * use the same ".certData" and ".certPass" names, so anything written by writeTo can be found
 * again by readFrom. The class has a private constructor and is used through its shared INSTANCE.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class CertDataSerializer extends Serializer {
    private static final String CERT_DATA_NAME    = ".certData";
    private static final String CERT_PASS_NAME    = ".certPass";
    /**
     * The name bytes are encoded once here so each write reuses them instead of converting the
     * strings again.
     */
    private static final byte[] CERT_DATA_NAME_BYTES = ByteUtils.toUtf8Bytes(CERT_DATA_NAME);
    private static final byte[] CERT_PASS_NAME_BYTES = ByteUtils.toUtf8Bytes(CERT_PASS_NAME);

    static final CertDataSerializer INSTANCE = new CertDataSerializer();


    private CertDataSerializer() {
    }


    @Override
    public void writeTo(Object message, WritableByteChannel channel, ByteBuffer buffer)
            throws KMException {
        CertData   my_out = (CertData)     message;
        String     data  = my_out.getCertData();
        String     pass  = my_out.getCertPass();

        // Data is written before pass; readFrom looks each value up by name, so that order does
        // not matter when reading.
        ValueWriter.writeValue(channel, data, buffer, CERT_DATA_NAME_BYTES);
        ValueWriter.writeValue(channel, pass, buffer, CERT_PASS_NAME_BYTES);

    }

    @Override
    public Object readFrom(Map aggregate, StringBuilder keyPath) throws KMException {
        // Each value is found by appending its name to keyPath and decoding it with the string
        // codec.
        String data = (String) MapPathReader.readValue(
                StringCodec.INSTANCE, aggregate, keyPath, CERT_DATA_NAME);

        String pass = (String) MapPathReader.readValue(
                StringCodec.INSTANCE, aggregate, keyPath, CERT_PASS_NAME);

        return new CertData(data,pass);
    }

}
