/*
 * Writes a ClientInfo as five keyed values through ValueWriter: app name, client IP, host name,
 * version and the managed flag. It rebuilds a ClientInfo by reading the same five keys from a
 * parsed map through MapPathReader, passing along the shared StringBuilder. Each key is kept as
 * text for reading and as UTF-8 bytes for writing, so both directions use one set of names.
 * Renaming a key therefore changes the wire format in both directions at once.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.core.client.ClientInfo;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class ClientInfoCodec extends Serializer {
    private static final String APP_NAME_KEY = ".appName";
    private static final String CLIENT_IP_KEY = ".clientIP";
    private static final String HOST_NAME_KEY = ".hostName";
    private static final String VERSION_KEY = ".version";
    private static final String MANAGED_KEY = ".managed";
    
    /**
     * The UTF-8 forms are computed once at class load, so writeTo does not re-encode the key names
     * on every call.
     */
    private static final byte[] APP_NAME_BYTES = ByteUtils.toUtf8Bytes(APP_NAME_KEY);
    private static final byte[] CLIENT_IP_BYTES = ByteUtils.toUtf8Bytes(CLIENT_IP_KEY);
    private static final byte[] HOST_NAME_BYTES = ByteUtils.toUtf8Bytes(HOST_NAME_KEY);
    private static final byte[] VERSION_BYTES = ByteUtils.toUtf8Bytes(VERSION_KEY);
    private static final byte[] MANAGED_BYTES = ByteUtils.toUtf8Bytes(MANAGED_KEY);
    
    /**
     * This is the single shared instance; the private constructor prevents any others from being
     * created.
     */
    static final ClientInfoCodec INSTANCE = new ClientInfoCodec();
    
    private ClientInfoCodec() {
        
    }

    public void writeTo(final Object srcObject, final WritableByteChannel destChannel,
            ByteBuffer tempBuffer) throws KMException {
        
        ClientInfo srcClientInfo = (ClientInfo)srcObject;

        String appName = srcClientInfo.getAppName();
        String clientIP = srcClientInfo.getClientIP();
        String hostName = srcClientInfo.getHostName();
        String version = srcClientInfo.getVersion();
        Boolean managed = srcClientInfo.getManaged();
        
        ValueWriter.writeValue(destChannel, appName, tempBuffer, APP_NAME_BYTES);
        ValueWriter.writeValue(destChannel, clientIP, tempBuffer, CLIENT_IP_BYTES);
        ValueWriter.writeValue(destChannel, hostName, tempBuffer, HOST_NAME_BYTES);
        ValueWriter.writeValue(destChannel, version, tempBuffer, VERSION_BYTES);
        // managed is a Boolean object rather than a primitive, so ValueWriter is handed whatever
        // the getter returns, null included.
        ValueWriter.writeValue(destChannel, managed, tempBuffer, MANAGED_BYTES);
    }
    
    public Object readFrom(final Map srcMap, final StringBuilder tempBuffer) throws KMException {
        String appName = (String)MapPathReader.readValue(StringCodec.INSTANCE, srcMap,
                    tempBuffer, APP_NAME_KEY);
        String clientIP = (String)MapPathReader.readValue(StringCodec.INSTANCE, srcMap,
                    tempBuffer, CLIENT_IP_KEY);
        String hostName = (String)MapPathReader.readValue(StringCodec.INSTANCE, srcMap,
                    tempBuffer, HOST_NAME_KEY);
        String version = (String)MapPathReader.readValue(StringCodec.INSTANCE, srcMap,
                tempBuffer, VERSION_KEY);
        // The managed flag is read with BooleanSerializer instead of StringCodec, matching the
        // Boolean written by writeTo; the cast relies on that serializer returning a Boolean.
        Boolean managed = (Boolean)MapPathReader.readValue(BooleanSerializer.INSTANCE,
                srcMap, tempBuffer, MANAGED_KEY);
        return new ClientInfo(appName, clientIP, hostName, version, managed);
    }
}
