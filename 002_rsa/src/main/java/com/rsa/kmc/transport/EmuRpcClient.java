/*
 * Client side of a line-based RPC: invoke turns a function name and named parameters into a
 * request, sends it through the current MessageFilter, and decodes the reply. The request starts
 * with a precomputed method header from FUNCTION_NAMES, followed by parameters written by
 * ValueWriter. The reply is split into key=value lines and checked for server error fields. The
 * value under the "return" path is then decoded by the Serializer that FUNCTION_HANDLERS lists for
 * that function. handle must run before invoke, since it stores the settings used in error logging
 * and passes them to the transport.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.AccessDeniedException;
import com.rsa.kmc.FailException;
import com.rsa.kmc.KMException;
import com.rsa.kmc.TransportException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class EmuRpcClient implements CryptoHandler {
    private static final String RESTART_INCOMPLETE_MESSAGE = "Server restart incomplete.";

    private static final String MASTER_PASSWORD_PROMPT = "Enter the master password for the Key Manager Server keystore.";

    private static final String PING_FUNCTION = "emuPing";

    private static final String GET_KEY_BY_ID_FUNCTION = "getEmuKeyByIdFIPS";

    private static final String GET_KEY_BY_CLASS_FUNCTION = "getEmuKeyByClassFIPS";

    private static final String GET_KEY_BY_UUID_FUNCTION = "getEmuKeyByUuidFIPS";

    private static final String GET_KEY_BY_MUID_FUNCTION = "getEmuKeyByMuidFIPS";

    private static final String GET_KEY_BY_ALIAS_FUNCTION = "getEmuKeyByAliasFIPS";

    private static final String CREATE_KEY_WITH_STATE_FUNCTION = "createEmuKeyWithStateFIPS";

    private static final String CREATE_KEY_WITH_START_DATE_FUNCTION = "createEmuKeyWithStartDateFIPS";

    private static final String PUT_KEY_WITH_START_DATE_FUNCTION = "putEmuKeyWithStartDateAndDataFIPS";

    private static final String PUT_KEY_WITH_STATE_FUNCTION = "putEmuKeyWithStateAndDataFIPS";

    private static final String UPDATE_KEY_FUNCTION = "updateEmuKeyAndDataFIPS";

    private static final String GET_CERT_REQUEST_BY_ID_FUNCTION = "getEmuCertRequestById";

    private static final String GET_CERT_REQUEST_BY_UUID_FUNCTION = "getEmuCertRequestByUuid";

    private static final String GET_CERT_REQUEST_BY_MUID_FUNCTION = "getEmuCertRequestByMuid";

    private static final String GET_CERT_REQUEST_BY_CLASS_FUNCTION = "getEmuCertRequestByClass";

    private static final String GET_CERT_REQUEST_BY_ALIAS_FUNCTION = "getEmuCertRequestByAlias";

    private static final String GET_ROLLOVER_REQUEST_BY_UUID_FUNCTION = "getEmuCertRequestFromExistingCertDataByUuid";

    private static final String GET_ROLLOVER_REQUEST_BY_MUID_FUNCTION = "getEmuCertRequestFromExistingCertDataByMuid";

    private static final String REGISTER_FUNCTION = "emuRegister";

    private static final String GET_PENDING_JOBS_FUNCTION = "getEmuPendingJobs";

    private static final String GET_IDENTITY_POLICY_FUNCTION = "getIdentityPolicy";

    private static final String GET_SERVER_PUBLIC_KEY_FUNCTION = "getServerPublicKey";

    private static final String GET_CLIENT_INFO_FUNCTION = "getEmuClientInfo";

    private static final String GET_ORIGINATOR_FUNCTION = "getOriginator";

    private static final String RETRIEVE_CERTIFICATE_FUNCTION = "retrieveEmuCertificate";

    private static final String REGISTER_ORIGINATOR_FUNCTION = "registerOriginator";

    private static final String RETRIEVE_TRUST_STORE_FUNCTION = "retrieveEmuTrustStore";

    private static final String RETRIEVE_KEY_STORE_FUNCTION = "retrieveEmuKeyStoreExt";

    private static final String UPDATE_CLIENT_INFO_FUNCTION = "updateEmuClientInfo";

    private static final String GET_KEY_STORE_UPDATE_FUNCTION = "getEmuKeyStoreUpdate";

    private static final String UNKNOWN_FUNCTION_MESSAGE = "Unknown function name used in RPC.call()";

    private static final String LENGTH_MISMATCH_MESSAGE = "paramNames and paramValues have different length.";

    /**
     * Capacity of the work buffer used while writing parameters; going past it ends the request
     * with a KMException rather than a BufferOverflowException.
     */
    private static final int MAX_REQUEST_BUFFER_SIZE = 16384;

    private static final String RETURN_KEY = "return";

    /**
     * Fixed text placed at the start of every method header; buildMethodHeader repeats the same
     * literal.
     */
    private static final String PROTOCOL_HEADER = "protocol=aGVubmEyLjc=\nmethodName=";

    /**
     * Placed at the front of the work buffer before any parameter is written.
     */
    private static final byte[] PARAM_PREFIX_BYTES = ByteUtils.toUtf8Bytes("param.");

    /**
     * Maps each client-side function name to its complete header bytes, built once at class load
     * so each request only wraps an existing array.
     */
    private static final Map FUNCTION_NAMES = new HashMap();

    /**
     * Audit logger; checkErrors writes to it only for an Access Denied reply.
     */
    private static Logger LOG = KmcLoggers.getAuditLogger();

    static {
        // Client names are not sent as they stand: for example "ping" is sent as the Base64 form
        // of "emuPing" inside the header.
        FUNCTION_NAMES.put("ping", buildMethodHeader("emuPing"));
        FUNCTION_NAMES.put("getKeyById", buildMethodHeader("getEmuKeyByIdFIPS"));
        FUNCTION_NAMES.put("getKeyByUuid", buildMethodHeader("getEmuKeyByUuidFIPS"));
        FUNCTION_NAMES.put("getKeyByMuid", buildMethodHeader("getEmuKeyByMuidFIPS"));
        FUNCTION_NAMES.put("getKeyByClass", buildMethodHeader("getEmuKeyByClassFIPS"));
        FUNCTION_NAMES.put("getKeyByAlias", buildMethodHeader("getEmuKeyByAliasFIPS"));
        FUNCTION_NAMES.put("createKeyWithStartDate", buildMethodHeader("createEmuKeyWithStartDateFIPS"));
        FUNCTION_NAMES.put("createKeyWithState", buildMethodHeader("createEmuKeyWithStateFIPS"));
        FUNCTION_NAMES.put("putKeyWithStartDate", buildMethodHeader("putEmuKeyWithStartDateAndDataFIPS"));
        FUNCTION_NAMES.put("putKeyWithState", buildMethodHeader("putEmuKeyWithStateAndDataFIPS"));
        FUNCTION_NAMES.put("updateKey", buildMethodHeader("updateEmuKeyAndDataFIPS"));
        FUNCTION_NAMES.put("getCertRequestById", buildMethodHeader("getEmuCertRequestById"));
        FUNCTION_NAMES.put("getCertRequestByUuid", buildMethodHeader("getEmuCertRequestByUuid"));
        FUNCTION_NAMES.put("getCertRequestByMuid", buildMethodHeader("getEmuCertRequestByMuid"));
        FUNCTION_NAMES.put("getCertRequestByClass", buildMethodHeader("getEmuCertRequestByClass"));
        FUNCTION_NAMES.put("getCertRequestByAlias", buildMethodHeader("getEmuCertRequestByAlias"));
        FUNCTION_NAMES.put("getCertRollOverRequestByUuid", buildMethodHeader("getEmuCertRequestFromExistingCertDataByUuid"));
        FUNCTION_NAMES.put("getCertRollOverRequestByMuid", buildMethodHeader("getEmuCertRequestFromExistingCertDataByMuid"));
        FUNCTION_NAMES.put("getOriginator", buildMethodHeader("getOriginator"));
        FUNCTION_NAMES.put("register", buildMethodHeader("emuRegister"));
        FUNCTION_NAMES.put("getPendingJobs", buildMethodHeader("getEmuPendingJobs"));
        FUNCTION_NAMES.put("getIdentityPolicy", buildMethodHeader("getIdentityPolicy"));
        FUNCTION_NAMES.put("getServerPublicKey", buildMethodHeader("getServerPublicKey"));
        FUNCTION_NAMES.put("getClientInfo", buildMethodHeader("getEmuClientInfo"));
        FUNCTION_NAMES.put("retrieveCertificate", buildMethodHeader("retrieveEmuCertificate"));
        FUNCTION_NAMES.put("registerOriginator", buildMethodHeader("registerOriginator"));
        FUNCTION_NAMES.put("retrieveTrustStore", buildMethodHeader("retrieveEmuTrustStore"));
        FUNCTION_NAMES.put("retrieveKeyStore", buildMethodHeader("retrieveEmuKeyStoreExt"));
        FUNCTION_NAMES.put("updateClientInfo", buildMethodHeader("updateEmuClientInfo"));
        FUNCTION_NAMES.put("getKeyStoreUpdate", buildMethodHeader("getEmuKeyStoreUpdate"));
    }

    /**
     * Chooses the Serializer that reads the "return" value for each function; the key must match
     * the name passed to invoke.
     */
    static final Map FUNCTION_HANDLERS = new HashMap();

    /**
     * The header is the protocol line, then a methodName line holding the Base64 of the server
     * function name, each ending in a newline.
     */
    private static byte[] buildMethodHeader(String function) {
        return ByteUtils.toUtf8Bytes("protocol=aGVubmEyLjc=\nmethodName=" + Base64.encodeString(function) + "\n");
    }

    static {
        // Several functions share one codec, such as KeyInfoCodec for the key lookup, key creation
        // and certificate request functions.
        FUNCTION_HANDLERS.put("ping", IntegerSerializer.INSTANCE);
        FUNCTION_HANDLERS.put("getKeyById", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("getKeyByUuid", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("getKeyByMuid", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("getKeyByClass", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("getKeyByAlias", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("getOriginator", OriginatorInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("createKeyWithStartDate", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("createKeyWithState", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("putKeyWithStartDate", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("putKeyWithState", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("updateKey", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("getCertRequestById", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("getCertRequestByUuid", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("getCertRequestByMuid", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("getCertRequestByClass", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("getCertRequestByAlias", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("getCertRollOverRequestByUuid", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("getCertRollOverRequestByMuid", KeyInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("register", ClientStatusSerializer.INSTANCE);
        FUNCTION_HANDLERS.put("getPendingJobs", FieldSerializer.INSTANCE);
        FUNCTION_HANDLERS.put("getIdentityPolicy", IdentityPolicySerializer.INSTANCE);
        FUNCTION_HANDLERS.put("getServerPublicKey", ArmoredBytesCodec.INSTANCE);
        FUNCTION_HANDLERS.put("getClientInfo", ClientInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("registerOriginator", OriginatorInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("retrieveTrustStore", TweakKeyCodec.INSTANCE);
        FUNCTION_HANDLERS.put("retrieveKeyStore", KeyStoreSerializer.INSTANCE);
        FUNCTION_HANDLERS.put("updateClientInfo", ClientInfoCodec.INSTANCE);
        FUNCTION_HANDLERS.put("getKeyStoreUpdate", KeyStoreUpdateSerializer.INSTANCE);
    }

    /**
     * Starts as a new HttpsTransport and is replaced by the two-argument handle.
     */
    private MessageFilter transport = new HttpsTransport();

    /**
     * Set by handle; checkErrors reads its server host and port when logging an Access Denied
     * reply.
     */
    private ClientSettings connection;

    /**
     * Keeps the settings and forwards them to the current transport, so the transport is
     * configured with the same context.
     */
    @Override
    public void handle(ClientSettings context) throws KMException {
        this.connection = context;
        transport.handle(context);
    }

    /**
     * Swaps in the given transport first, so the following handle call configures that transport
     * and not the previous one.
     */
    @Override
    public void handle(ClientSettings context, MessageFilter t) throws KMException {
        transport = t;
        handle(context);
    }

    /**
     * Checks lengths first, then builds and sends the request, parses the reply, raises any server
     * error, and decodes the result; an IOException at any step becomes a TransportException.
     */
    @Override
    public Object invoke(String function, String[] paramNames, Object[] paramValues) throws KMException {

        // Names and values pair by index, so unequal lengths are refused before anything is sent.
        if (paramNames.length != paramValues.length) {
            throw new TransportException(LENGTH_MISMATCH_MESSAGE);
        }

        try {
            // buildRequest also performs the exchange: it returns the transport's response bytes,
            // not the request.
            Map map = parseResponse(buildRequest(function, paramValues, paramNames));
            // Errors are checked before decoding, so an error reply never reaches the result
            // serializer.
            checkErrors(map);
            return decodeResult(function, map);
        } catch (IOException ex) {
            throw new TransportException(ex);
        }
    }

    /**
     * The header goes straight to the in-memory channel; parameters then go through ValueWriter
     * with the work buffer, and the collected bytes are passed to transport.transform, whose
     * output is returned.
     */
    private byte[] buildRequest(String function, Object[] paramValues, String[] paramNames) throws IOException, KMException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        WritableByteChannel channel = Channels.newChannel(byteArrayOutputStream);

        // An unmapped function fails here, before the transport is touched.
        byte[] methodHeader = (byte[]) FUNCTION_NAMES.get(function);
        if (methodHeader == null) {
            throw new TransportException(UNKNOWN_FUNCTION_MESSAGE);
        }
        ByteBuffer methodBuffer = ByteBuffer.wrap(methodHeader);
        channel.write(methodBuffer);

        // Allocated per call, so concurrent requests do not share a buffer.
        ByteBuffer workBuffer = ByteBuffer.allocate(MAX_REQUEST_BUFFER_SIZE);
        try {
            workBuffer.put(PARAM_PREFIX_BYTES);

            // Each name is UTF-8 encoded and passed as the key for the value at the same index.
            for (int i = 0; i < paramValues.length; i++) {
                byte[] paramNameBytes = ByteUtils.toUtf8Bytes(paramNames[i]);
                ValueWriter.writeValue(channel, paramValues[i], workBuffer, paramNameBytes);
            }
        } catch (BufferOverflowException ex) {
            // Filling the 16384-byte buffer surfaces as a KMException naming that limit.
            throw new KMException("RPC request buffer size exceeded (16384 bytes)");
        }

        return transport.transform(byteArrayOutputStream.toByteArray());
    }

    /**
     * Reads the reply line by line with the platform default charset and rejoins the lines with
     * "\n", so "\r\n" endings become plain "\n" before field parsing.
     */
    Map parseResponse(byte[] responseBytes) throws IOException, KMException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(responseBytes);
        InputStreamReader inputStreamReader = new InputStreamReader(byteArrayInputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        StringBuilder message = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            message.append(line);
            message.append("\n");
        }
        bufferedReader.close();

        return parseResponseFields(message.toString());
    }

    /**
     * Builds a map from lines of the form key=value; a later line with the same key overwrites an
     * earlier one.
     */
    private Map parseResponseFields(String message) throws TransportException {
        Map map = new HashMap();

        // An empty reply still gives one empty field, which has no "=" and so fails as an invalid
        // response.
        String[] fields = message.split("\n");
        for (int i = 0; i < fields.length; i++) {
            // Only the first "=" separates key from value, so "a=b=c" gives key "a" and value
            // "b=c".
            String[] parts = fields[i].split("=", 2);
            if (parts.length != 2) {
                // A malformed line alone does not produce the restart message: the whole reply
                // must also contain the master password prompt text, otherwise the generic
                // invalid-response error is raised.
                int pos = message.indexOf(MASTER_PASSWORD_PROMPT);
                if (pos >= 0) {
                    throw new TransportException(RESTART_INCOMPLETE_MESSAGE);
                }
                throw new TransportException("Invalid server response");
            }

            map.put(parts[0], parts[1]);
        }
        return map;
    }

    /**
     * Reads the "errortext" and "errortextExt" fields; with no errortext the method returns and
     * decoding proceeds.
     */
    private void checkErrors(Map map) throws KMException {
        StringBuilder errortext = new StringBuilder("errortext");
        StringBuilder errortextExt = new StringBuilder("errortextExt");
        String error = (String) StringCodec.INSTANCE.readFrom(map, errortext);
        String errorExt = (String) StringCodec.INSTANCE.readFrom(map, errortextExt);
        if (error != null) {
            // Order matters: text starting with "Fail" becomes a FailException, exactly "Access
            // Denied" becomes an AccessDeniedException after logging, and anything else a plain
            // KMException.
            if (error.startsWith("Fail")) {
                throw new FailException(error + "," + errorExt);
            } else if (error.equals("Access Denied")) {
                // The log line names the configured server host and port, so connection must
                // already be set by handle.
                LOG.error("1.2.2.1.2 2.2: Error connecting to server, " + error + "," +
                         errorExt + ": dev.net.host[0]=" +
                         connection.getServerHost() +
                         ", dev.net.port[0]=" +
                         connection.getServerPort());
                throw new AccessDeniedException(error + "," + errorExt);
            } else {
                // This branch keeps only errortext; the extended text is not included.
                throw new KMException(error);
            }
        }
    }

    private Object decodeResult(String function, Map map) throws KMException {
        StringBuilder result = new StringBuilder("return");
        Serializer handler = (Serializer) FUNCTION_HANDLERS.get(function);
        return handler.readFrom(map, result);
    }
}
