/*
 * Runs remote calls by function name. call builds the request bytes (the function's prebuilt
 * signature header, then the named parameters) and passes them to the transport's transform, which
 * returns the reply. The reply is split into name=value fields; if an errortext field is present
 * an exception is thrown, otherwise the return field is decoded with that function's decoder.
 * SIGNATURES and RESPONSE_DECODERS are static, built once, and filled with the same ten function
 * names. init must run before call, because it sets the config that the access-denied log reads
 * and hands that config to the transport.
 */
package com.rsa.kmc.internal;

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

public final class SessionImpl implements Session {


    private static final String RESTART_INCOMPLETE_MESSAGE = "Server restart incomplete.";
    /**
     * Looked for in a malformed reply; if it is found, the failure is reported with
     * RESTART_INCOMPLETE_MESSAGE instead of a generic error.
     */
    private static final String MASTER_PASSWORD_PROMPT = "Enter the master password for the Key Manager Server keystore.";
    /**
     * Per-function signature texts; buildSignature encodes each one into the header sent at the
     * start of a request, and its SIGNATURES key must match the name passed to call.
     */
    private static final String PING_SIGNATURE = "ping()(return:int)";
    private static final String GET_KEY_BY_ID_SIGNATURE = "getKeyById((keyId:int))(return:(algorithm:(cipher:String)(keySize:int)(mode:String))[](aliases:(value:byte[]))[](attributes:(isPrivate:boolean)(name:String)(type:int)(value:byte[]))(isExportable:boolean)(keyAlwaysDifferent:boolean)(keyClassName:String)(keyData:byte[])(keyDigest:byte[])(keyFormat:int)(keyId:int)(keyState:(changeReason:String)(state:int)(subState:int))(timePoints:(create:Time)(notAfter:Time)(notBefore:Time))(uuid:byte[]))";
    private static final String GET_KEY_BY_CLASS_SIGNATURE = "getKeyByClass((className:String))(return:(algorithm:(cipher:String)(keySize:int)(mode:String))[](aliases:(value:byte[]))[](attributes:(isPrivate:boolean)(name:String)(type:int)(value:byte[]))(isExportable:boolean)(keyAlwaysDifferent:boolean)(keyClassName:String)(keyData:byte[])(keyDigest:byte[])(keyFormat:int)(keyId:int)(keyState:(changeReason:String)(state:int)(subState:int))(timePoints:(create:Time)(notAfter:Time)(notBefore:Time))(uuid:byte[]))";
    private static final String GET_KEY_BY_UUID_SIGNATURE = "getKeyByUuid((uuid:byte[]))(return:(algorithm:(cipher:String)(keySize:int)(mode:String))[](aliases:(value:byte[]))[](attributes:(isPrivate:boolean)(name:String)(type:int)(value:byte[]))(isExportable:boolean)(keyAlwaysDifferent:boolean)(keyClassName:String)(keyData:byte[])(keyDigest:byte[])(keyFormat:int)(keyId:int)(keyState:(changeReason:String)(state:int)(subState:int))(timePoints:(create:Time)(notAfter:Time)(notBefore:Time))(uuid:byte[]))";
    private static final String GET_KEY_BY_ALIAS_SIGNATURE = "getKeyByAlias((alias:(value:byte[])))(return:(algorithm:(cipher:String)(keySize:int)(mode:String))[](aliases:(value:byte[]))[](attributes:(isPrivate:boolean)(name:String)(type:int)(value:byte[]))(isExportable:boolean)(keyAlwaysDifferent:boolean)(keyClassName:String)(keyData:byte[])(keyDigest:byte[])(keyFormat:int)(keyId:int)(keyState:(changeReason:String)(state:int)(subState:int))(timePoints:(create:Time)(notAfter:Time)(notBefore:Time))(uuid:byte[]))";
    private static final String CREATE_KEY_WITH_STATE_SIGNATURE = "createKeyWithState([](alias:(value:byte[]))[](attributes:(isPrivate:boolean)(name:String)(type:int)(value:byte[]))(className:String)(state:(changeReason:String)(state:int)(subState:int)))(return:(algorithm:(cipher:String)(keySize:int)(mode:String))[](aliases:(value:byte[]))[](attributes:(isPrivate:boolean)(name:String)(type:int)(value:byte[]))(isExportable:boolean)(keyAlwaysDifferent:boolean)(keyClassName:String)(keyData:byte[])(keyDigest:byte[])(keyFormat:int)(keyId:int)(keyState:(changeReason:String)(state:int)(subState:int))(timePoints:(create:Time)(notAfter:Time)(notBefore:Time))(uuid:byte[]))";
    private static final String CREATE_KEY_WITH_START_DATE_SIGNATURE = "createKeyWithStartDate([](alias:(value:byte[]))[](attributes:(isPrivate:boolean)(name:String)(type:int)(value:byte[]))(className:String)(notBefore:Time))(return:(algorithm:(cipher:String)(keySize:int)(mode:String))[](aliases:(value:byte[]))[](attributes:(isPrivate:boolean)(name:String)(type:int)(value:byte[]))(isExportable:boolean)(keyAlwaysDifferent:boolean)(keyClassName:String)(keyData:byte[])(keyDigest:byte[])(keyFormat:int)(keyId:int)(keyState:(changeReason:String)(state:int)(subState:int))(timePoints:(create:Time)(notAfter:Time)(notBefore:Time))(uuid:byte[]))";
    private static final String PUT_KEY_WITH_START_DATE_SIGNATURE = "putKeyWithStartDate([](alias:(value:byte[]))[](attributes:(isPrivate:boolean)(name:String)(type:int)(value:byte[]))(className:String)(keyData:byte[])(keyDigest:byte[])(notBefore:Time))(return:(algorithm:(cipher:String)(keySize:int)(mode:String))[](aliases:(value:byte[]))[](attributes:(isPrivate:boolean)(name:String)(type:int)(value:byte[]))(isExportable:boolean)(keyAlwaysDifferent:boolean)(keyClassName:String)(keyData:byte[])(keyDigest:byte[])(keyFormat:int)(keyId:int)(keyState:(changeReason:String)(state:int)(subState:int))(timePoints:(create:Time)(notAfter:Time)(notBefore:Time))(uuid:byte[]))";
    private static final String PUT_KEY_WITH_STATE_SIGNATURE = "putKeyWithState([](alias:(value:byte[]))[](attributes:(isPrivate:boolean)(name:String)(type:int)(value:byte[]))(className:String)(keyData:byte[])(keyDigest:byte[])(state:(changeReason:String)(state:int)(subState:int)))(return:(algorithm:(cipher:String)(keySize:int)(mode:String))[](aliases:(value:byte[]))[](attributes:(isPrivate:boolean)(name:String)(type:int)(value:byte[]))(isExportable:boolean)(keyAlwaysDifferent:boolean)(keyClassName:String)(keyData:byte[])(keyDigest:byte[])(keyFormat:int)(keyId:int)(keyState:(changeReason:String)(state:int)(subState:int))(timePoints:(create:Time)(notAfter:Time)(notBefore:Time))(uuid:byte[]))";
    private static final String UPDATE_KEY_SIGNATURE = "updateKey([](addAliases:(value:byte[]))[](addAttributes:(isPrivate:boolean)(name:String)(type:int)(value:byte[]))[](deleteAliases:(value:byte[]))[](deleteAttributes:String)[](replaceAttributes:(isPrivate:boolean)(name:String)(type:int)(value:byte[]))[](stateOperations:(changeReason:String)(majorStateOperation:int))(uuid:byte[]))(return:(algorithm:(cipher:String)(keySize:int)(mode:String))[](aliases:(value:byte[]))[](attributes:(isPrivate:boolean)(name:String)(type:int)(value:byte[]))(isExportable:boolean)(keyAlwaysDifferent:boolean)(keyClassName:String)(keyData:byte[])(keyDigest:byte[])(keyFormat:int)(keyId:int)(keyState:(changeReason:String)(state:int)(subState:int))(timePoints:(create:Time)(notAfter:Time)(notBefore:Time))(uuid:byte[]))";
    private static final String UNKNOWN_FUNCTION_MESSAGE = "Unknown function name used in RPC.call()";
    private static final String PARAM_COUNT_MESSAGE = "paramNames and paramValues have different length.";
    /**
     * Capacity of the parameter buffer in bytes; the signature header is written straight to the
     * channel and does not count against it.
     */
    private static final int MAX_REQUEST_SIZE = 16384;
    private static final String RETURN_NAME = "return";
    /**
     * Start of each request header; buildSignature appends the encoded signature right after
     * signature= and ends the header with a newline.
     */
    private static final String PROTOCOL_HEADER = "protocol=aGVubmE=\nsignature=";
    /**
     * UTF-8 bytes put into the parameter buffer before any parameter is written.
     */
    private static final byte[] PARAM_PREFIX_BYTES = AsciiCodec.toUtf8Bytes("param.");
    /**
     * Function name to encoded header bytes; a name missing here makes buildRequest fail with
     * UNKNOWN_FUNCTION_MESSAGE.
     */
    private static final Map SIGNATURES;
    private static Logger LOG = LoggerFactory.getLogger();
    /**
     * Function name to the decoder for its return field: ping reads an integer entry, and every
     * other function reads a key through KeySerializer.KEY_SERIALIZER. Unlike SIGNATURES, it is
     * package-visible.
     */
    static final Map RESPONSE_DECODERS;

    static {
        // Both maps are filled once, when the class loads. A new function needs a signature here
        // and a decoder below under the same name, or decodeResult finds no decoder for it.
        SIGNATURES = new HashMap<String, byte[]>();
        SIGNATURES.put("ping", buildSignature(PING_SIGNATURE));
        SIGNATURES.put("getKeyById", buildSignature(GET_KEY_BY_ID_SIGNATURE));
        SIGNATURES.put("getKeyByUuid", buildSignature(GET_KEY_BY_UUID_SIGNATURE));
        SIGNATURES.put("getKeyByClass", buildSignature(GET_KEY_BY_CLASS_SIGNATURE));
        SIGNATURES.put("getKeyByAlias", buildSignature(GET_KEY_BY_ALIAS_SIGNATURE));
        SIGNATURES.put("createKeyWithStartDate", buildSignature(CREATE_KEY_WITH_START_DATE_SIGNATURE));
        SIGNATURES.put("createKeyWithState", buildSignature(CREATE_KEY_WITH_STATE_SIGNATURE));
        SIGNATURES.put("putKeyWithStartDate", buildSignature(PUT_KEY_WITH_START_DATE_SIGNATURE));
        SIGNATURES.put("putKeyWithState", buildSignature(PUT_KEY_WITH_STATE_SIGNATURE));
        SIGNATURES.put("updateKey", buildSignature(UPDATE_KEY_SIGNATURE));
        RESPONSE_DECODERS = new HashMap<String, SerializerBase>();
        RESPONSE_DECODERS.put("ping", IntegerEntryCodec.INSTANCE);
        RESPONSE_DECODERS.put("getKeyById", KeySerializer.KEY_SERIALIZER);
        RESPONSE_DECODERS.put("getKeyByUuid", KeySerializer.KEY_SERIALIZER);
        RESPONSE_DECODERS.put("getKeyByClass", KeySerializer.KEY_SERIALIZER);
        RESPONSE_DECODERS.put("getKeyByAlias", KeySerializer.KEY_SERIALIZER);
        RESPONSE_DECODERS.put("createKeyWithStartDate", KeySerializer.KEY_SERIALIZER);
        RESPONSE_DECODERS.put("createKeyWithState", KeySerializer.KEY_SERIALIZER);
        RESPONSE_DECODERS.put("putKeyWithStartDate", KeySerializer.KEY_SERIALIZER);
        RESPONSE_DECODERS.put("putKeyWithState", KeySerializer.KEY_SERIALIZER);
        RESPONSE_DECODERS.put("updateKey", KeySerializer.KEY_SERIALIZER);
    }

    /**
     * Returns the UTF-8 bytes of PROTOCOL_HEADER, then the signature text as encoded by
     * Base64Codec.encode, then a newline, so each header ends in a line break before the
     * parameters follow.
     */
    private static byte[] buildSignature(String signature) {
        return AsciiCodec.toUtf8Bytes(new StringBuffer().append(PROTOCOL_HEADER).append(Base64Codec.encode(signature)).append("\n").toString());
    }

    private Transportable transport;
    private KeyCacheConfig config;

    /**
     * Starts with a SecurityConfig as the transport; init(config, transport) can replace it before
     * use.
     */
    public SessionImpl() {
        super();
        this.transport = new SecurityConfig();
    }

    /**
     * The config is stored before transport.writeTo runs, so it stays set even if writeTo throws.
     */
    public void init(KeyCacheConfig config) throws KMException {
        this.config = config;
        this.transport.writeTo(config);
    }

    /**
     * Swaps in the transport before delegating, so writeTo is applied to the new transport and not
     * to the default one.
     */
    public void init(KeyCacheConfig config, Transportable transport) throws KMException {
        this.transport = transport;
        this.init(config);
    }

    /**
     * Names and values pair up by index, so mismatched lengths are rejected before any bytes are
     * built. Only IOException is wrapped as TransportException; other exceptions pass through
     * unchanged.
     */
    public Object call(String function, String[] paramNames, Object[] paramValues) throws KMException {
        if (paramNames.length != paramValues.length) throw new TransportException(PARAM_COUNT_MESSAGE);
        try {
            // The error check runs before decoding, so a reply that carries errortext never
            // reaches a decoder.
            Map map = parseResponse(buildRequest(function, paramValues, paramNames));
            checkError(map);
            return decodeResult(function, map);
        } catch (IOException except) {
            throw new TransportException(except);
        }
    }

    /**
     * Writes the signature header to an in-memory channel, then writes the parameters in index
     * order through ChannelValueWriter with one shared fixed-size buffer. The collected bytes are
     * passed through transport.transform, whose result becomes the reply body.
     */
    private byte[] buildRequest(String function, Object[] paramValues, String[] paramNames) throws IOException, KMException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableByteChannel channel = Channels.newChannel(out);

        byte[] signature = (byte[]) SIGNATURES.get(function);
        // Checked before anything is written, so an unknown name fails without building a partial
        // request.
        if (signature == null) throw new TransportException(UNKNOWN_FUNCTION_MESSAGE);
        ByteBuffer signatureBuffer = ByteBuffer.wrap(signature);
        channel.write(signatureBuffer);

        // A fresh 16384-byte buffer for each request; putting more into it than fits throws
        // BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(MAX_REQUEST_SIZE);

        try {
            // The prefix goes into the buffer before the loop, so its bytes also count toward the
            // 16384-byte limit.
            buffer.put(PARAM_PREFIX_BYTES);
            for (int ix = 0; ix < paramValues.length; ix++) {
                // Names are UTF-8 encoded one at a time, and paramNames[ix] names paramValues[ix].
                byte[] name = AsciiCodec.toUtf8Bytes(paramNames[ix]);
                ChannelValueWriter.writeValue(channel, paramValues[ix], buffer, name);
            }
        } catch (BufferOverflowException e) {
            // Buffer overflow becomes a KMException that states the size limit.
            throw new KMException("RPC request buffer size exceeded (" + MAX_REQUEST_SIZE + " bytes)");
        }

        return transport.transform(out.toByteArray());
    }

    /**
     * Reads the body line by line in the platform default charset and rejoins the lines with "\n",
     * so "\r\n" endings become plain newlines, then hands the text to parseFields.
     */
    Map parseResponse(byte[] body) throws IOException, KMException {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        InputStreamReader stream = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(stream);
        String text;
        StringBuffer buffer = new StringBuffer();
        while (null != (text = reader.readLine())) {
            buffer.append(text);
            buffer.append("\n");
        }

        reader.close();
        return parseFields(buffer.toString());
    }

    /**
     * Each line must hold name=value. The split keeps at most two parts, so "a=b=c" gives name a
     * and value b=c, and a later line with the same name overwrites an earlier one. An empty body
     * splits into one empty line with no '=', so it fails as an invalid response.
     */
    private Map parseFields(String text) throws TransportException {
        Map results = new HashMap();
        // split drops trailing empty strings, so the newline that parseResponse adds after the
        // last line does not produce an empty field.
        String[] fields = text.split("\n");

        for (int ix = 0; ix < fields.length; ix++) {
            String[] parts = fields[ix].split("=", 2);
            if (parts.length != 2) {
                // If any line is malformed, the whole reply fails. A master-password prompt found
                // anywhere in the body is reported as an incomplete server restart.
                if (text.indexOf(MASTER_PASSWORD_PROMPT) >= 0)
                    throw new TransportException(RESTART_INCOMPLETE_MESSAGE);
                else
                    throw new TransportException("Invalid server response");
            }

            results.put(parts[0], parts[1]);
        }

        return results;
    }

    /**
     * A null errortext means success, and the method returns without doing anything. Otherwise the
     * checks run in this order: a message starting with Fail throws FailException; exactly "Access
     * Denied" is logged with the configured server URL and port and throws AccessDeniedException;
     * any other text throws a plain KMException.
     */
    private void checkError(Map map) throws KMException {
        StringBuffer errorKey = new StringBuffer("errortext");
        String errorMessage = (String) StringCodec.INSTANCE.readFrom(map, errorKey);
        if (errorMessage != null) {
            if (errorMessage.startsWith("Fail")) {
                throw new FailException(errorMessage);
            } else if (errorMessage.equals("Access Denied")) {
                // Reads config, so this path needs init to have run first.
                LOG.error(new StringBuffer().append("1.2.2.1.2 2.2: Error connecting to server, ").append(errorMessage).append(": dev.net.host[0]=").append(config.getServerUrl()).append(", dev.net.port[0]=").append(config.getPort()).toString());
                throw new AccessDeniedException(errorMessage);
            } else {
                throw new KMException(errorMessage);
            }
        }
    }

    /**
     * As filled in the static block, RESPONSE_DECODERS holds the same names as SIGNATURES, so a
     * function that passed buildRequest finds a decoder here.
     */
    private Object decodeResult(String function, Map map) throws KMException {
        // The decoder is given the key "return", which names the reply field that holds the
        // result.
        StringBuffer returnKey = new StringBuffer(RETURN_NAME);
        return ((SerializerBase) RESPONSE_DECODERS.get(function)).readFrom(map, returnKey);
    }
}
