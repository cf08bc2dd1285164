/*
 * Computes and verifies message authentication codes, with a key-management header written or read
 * next to the MAC bytes. The key-based constructors prepare to compute a MAC under a DEFAULT
 * header. The input-based constructors parse a header from existing output, look up its key
 * through the context, and keep the trailing bytes as the MAC to verify. Data flows through the
 * update methods into the javax.crypto Mac, and a computeFinal or verifyFinal call finishes it. In
 * streaming mode the header and MAC are Base64 encoded on output and decoded before parsing.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.HeaderFormat;
import com.rsa.kmc.KMContext;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.KMMac;
import com.rsa.kmc.OriginatorInfo;
import com.rsa.kmc.core.util.Overwrite;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

import org.apache.log4j.Logger;

/**
 * MAC processing implementation. Relies on KM header format processing, and javax.crypto MAC implementations.
 */
final class MacImpl implements KMMac
{
    /**
     * Audit logger that gets one info record per computed or verified MAC; each record is built
     * only when info logging is enabled.
     */
    private static Logger log = KmcLoggers.getAuditLogger();
    private static final String ILLEGAL_INPUT_MESSAGE = "Illegal input size.";
    private static final String NO_MAC_MESSAGE = "Mac to verify not set.";

    /**
     * Key that initialises the Mac. The computing constructors set it directly, the verifying ones
     * find it from the parsed header, and clearSensitiveData nulls it.
     */
    ManagedKey key;
    /**
     * Only the verifying constructors set this, and parseHeader needs it for the key lookup.
     */
    KMContext context;
    /**
     * Supplies the originator info written into non-streaming headers.
     */
    ClientSettings owner;
    /**
     * Decides the header layout and whether output is Base64 streaming; setHeaderFormat replaces
     * it.
     */
    Header header;

    Mac mac;
    /**
     * MAC bytes found after a parsed header. It stays null on computing instances, which makes the
     * shorter verifyFinal overloads throw and allows setHeaderFormat.
     */
    byte[] macToVerify;

    /*
     * for mac verification based on header and text input, we may have to set the key.
     */
    MacImpl(KMContext context, ClientSettings owner, String helperProvider,
            byte[] macVerifyInput, int start, int length) throws KMException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException {
        // The context must be assigned before parseHeader, which uses it to find the key.
        // parseHeader also sets key and header, so the Mac can only be created after it.
        this.context = context;
        this.owner = owner;
        this.parseHeader(macVerifyInput, start, length);
        // The key's algorithm is cast to CipherSpec, whose transformation names the Mac algorithm,
        // such as HmacSHA256.
        mac = Mac.getInstance(((CipherSpec) this.key.getAlgorithm()).getTransformation(), helperProvider);
        mac.init(this.key.getKey());
    }

    /*
     * for mac verification based on header and text input, we may have to set the key. Same as the preceding case, but taking a
     * Provider instance instead of a provider name.
     */
    MacImpl(KMContext context, ClientSettings owner, Provider helperProvider,
            byte[] macVerifyInput, int start, int length)
            throws KMException, NoSuchAlgorithmException, InvalidKeyException {
        this.context = context;
        this.owner = owner;
        this.parseHeader(macVerifyInput, start, length);
        mac = Mac.getInstance(((CipherSpec) this.key.getAlgorithm()).getTransformation(), helperProvider);
        this.mac.init(this.key.getKey());

    }

    /*
     * for computing a MAC with a given key.
     */
    MacImpl(ManagedKey key, ClientSettings owner, String helperProvider) throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException {
        this.key = key;
        this.owner = owner;
        mac = Mac.getInstance(((CipherSpec) this.key.getAlgorithm()).getTransformation(), helperProvider);
        mac.init(this.key.getKey());
        try {
            // The constructor declares only the JCA exceptions, so a header creation failure is
            // rethrown unchecked.
            header = Header.create(HeaderFormat.DEFAULT);
        } catch (KMHeaderException kmhe) {
            throw new RuntimeException(kmhe);
        }

    }

    /*
     * for computing a MAC with a given key. Same as the preceding case, but taking a Provider instance instead of a
     * provider name.
     */
    MacImpl(ManagedKey key, ClientSettings owner, Provider helperProvider) throws NoSuchAlgorithmException, InvalidKeyException {
        this.key = key;
        this.owner = owner;
        mac = Mac.getInstance(((CipherSpec) this.key.getAlgorithm()).getTransformation(), helperProvider);
        mac.init(this.key.getKey());
        try {
            header = Header.create(HeaderFormat.DEFAULT);
        } catch (KMHeaderException kmhe) {
            throw new RuntimeException(kmhe);
        }

    }

    /**
     * Decodes the input if needed, reads the header, resolves the key it names and stores the
     * bytes after the header as macToVerify. It rejects a negative start, fewer than 12 bytes, or
     * a range past the array end with IllegalArgumentException.
     */
    private void parseHeader(byte[] macVerifyInput, int start, int length) throws KMException {
        // the input must hold at least 12 bytes
        if (start < 0 || length < 12 || (macVerifyInput.length - start < length)) {
            throw new IllegalArgumentException(ILLEGAL_INPUT_MESSAGE);
        }
        /*
         * we may have to decode this, it may be base 64 encoded. In either
         * case, that happens in here:
         */
        byte[] decoded = Header.decode(macVerifyInput, start, length);
        int len = decoded.length;
        header = Header.detect(decoded, start);
        byte[] usedInput = decoded;
        int usedStart = start;
        int usedLength = len - start;
        /*
         * if its streaming, we need to decode, then use those as the results.
         */
        if (header.isStreaming()) {
            // Streaming input is Base64 text. decodedLength rounds up to whole groups, so 20
            // characters reserve 15 bytes. decodeBytes then returns the real count after padding,
            // which becomes usedLength.
            usedInput = new byte[Base64.decodedLength(usedLength)];
            usedLength = Base64.decodeBytes(decoded, start, usedLength, usedInput, 0);
            usedStart = 0;
        }
        // readHeader returns the header's byte length; whatever follows it within usedLength is
        // treated as the MAC.
        int headerLength = header.readHeader(usedInput, usedStart, usedLength, true);
        // A header that reads as inactive is rejected before any key lookup.
        if (!header.isActive()) {
            throw new KMHeaderException("Illegal header format.");
        }
        /*
         * look up the key named by the header and check that it can be used.
         */
        if (header.getMuid() != null) {
            // MUID takes priority over UUID, and getKeyById is used only when the header holds
            // neither.
            this.key = (ManagedKey) context.getKeyByMUID(header.getMuid());
        } else if (header.getUuid() != null) {
            this.key = (ManagedKey) context.getKeyByUUID(header.getUuid());
        } else {
            this.key = (ManagedKey) context.getKeyById(header.getLength());
        }
        // bail if we can't do this...
        if (!this.key.getKeyState().getSubState().canProcess()) {
            // A key whose sub-state forbids processing stops construction, so no Mac is created
            // for it.
            throw new KMException("Processing not allowed for this key.");
        }
        // otherwise, set the areas the mac is expected to verify
        this.macToVerify = new byte[usedLength - headerLength];
        // macToVerify receives usedLength minus headerLength bytes; for example, 60 usable bytes
        // with a 28-byte header leave a 32-byte MAC.
        System.arraycopy(usedInput, usedStart + headerLength, this.macToVerify, 0, macToVerify.length);
    }

    @Override
    public void update(byte[] toAdd) {
        this.mac.update(toAdd);
    }

    @Override
    public void update(byte[] inData, int inOffset, int inLength) {
        this.mac.update(inData, inOffset, inLength);
    }

    @Override
    public void update(ByteBuffer paddedBuffer) {
        this.mac.update(paddedBuffer);
    }

    @Override
    public byte[] computeFinal() {
        // No extra data is passed, so the MAC covers only what earlier update calls supplied.
        return computeFinal(null, 0, 0);

    }

    @Override
    public byte[] computeFinal(byte[] lastData) {
        return computeFinal(lastData, 0, lastData == null ? 0 : lastData.length);

    }

    @Override
    public byte[] computeFinal(byte[] lastData, int inOffset, int inLength) {
        // The buffer is sized by getOutputSize. When computeInto reports a different count, a copy
        // of only that many bytes is returned.
        byte[] output = new byte[getOutputSize()];
        int macLength;
        try {
            macLength = computeInto(lastData, inOffset, inLength, output, 0);
        } catch (ShortBufferException sbe) {
            // This override declares no checked exception, so a short buffer is rethrown
            // unchecked.
            throw new RuntimeException(sbe);
        }
        if (macLength != output.length) {
            byte[] trimmed = new byte[macLength];
            System.arraycopy(output, 0, trimmed, 0, macLength);
            return trimmed;
        }
        return output;
    }

    @Override
    public void computeFinal(byte[] out, int outOffset) throws ShortBufferException {
        computeInto(null, 0, 0, out, outOffset);
    }

    @Override
    public void computeFinal(byte[] lastData, int inOffset, int inLength, byte[] out, int outOffset) throws ShortBufferException {
        computeInto(lastData, inOffset, inLength, out, outOffset);
    }

    /**
     * Feeds any trailing data into the Mac, writes the header followed by the MAC into output at
     * offset, and returns the number of bytes written. doFinal also resets the Mac, so the
     * instance can compute again.
     */
    private int computeInto(byte[] nullOrPlainToVerify, int dataOffset, int dataLength, byte[] output, int offset)
            throws ShortBufferException {
        // Negative offsets or lengths are rejected before anything is fed to the Mac.
        if (dataOffset < 0 || dataLength < 0 || offset < 0
                || (nullOrPlainToVerify != null && nullOrPlainToVerify.length < dataLength - dataOffset)) {
            throw new IllegalArgumentException(ILLEGAL_INPUT_MESSAGE);
        }

        // A zero length skips update, which lets the no-data overloads pass a null array.
        if (dataLength > 0) {
            update(nullOrPlainToVerify, dataOffset, dataLength);
        }

        if (header.isStreaming()) {
            // Streaming output is built in a scratch buffer sized to the key's header plus the MAC
            // length, then Base64 encoded as a whole. For example, 48 raw bytes become 64
            // characters in output.
            byte[] streamBuffer = new byte[header.computeSizeFor(key, 0) + mac.getMacLength()];
            /*
             * Header and MAC are built in a buffer without originator info,
             * then Base64 encoded into the output.
             */
            int written = header.encode(key, null, null, streamBuffer, 0, true);
            // doFinal writes the MAC directly after the header bytes in the scratch buffer.
            mac.doFinal(streamBuffer, written);
            // The returned count is the number of Base64 characters, not the raw header and MAC
            // length.
            int encoded = Base64.encodeBytes(streamBuffer, 0, mac.getMacLength() + written, output, offset);
            if (log.isInfoEnabled()) {
                StringBuilder s = new StringBuilder("1.2.1.11.7 6.6: Computed MAC with stored key");
                key.appendKeyInfo(s);
                log.info(s.toString());
            }
            return encoded;

        } else {
            // Non-streaming output writes the header, with the owner's originator info, straight
            // into output, then places the MAC right after it.
            OriginatorInfo p = owner.getOriginatorInfo();
            int written = header.encode(key, p, null, output, offset, true);
            mac.doFinal(output, offset + written);
            if (log.isInfoEnabled()) {
                StringBuilder s = new StringBuilder("1.2.1.11.7 6.6: Computed MAC with stored key");
                key.appendKeyInfo(s);
                // The log record also carries the origin id derived from the header's computed
                // MUID.
                OriginIdFormatter.appendOriginId(header.computeMuid(), s);
                log.info(s.toString());
            }
            return mac.getMacLength() + written;
        }
    }

    @Override
    public boolean verifyFinal() {
        return verifyFinal(null, 0, 0);
    }

    @Override
    public boolean verifyFinal(byte[] lastData) {
        return verifyFinal(lastData, 0, lastData == null ? 0 : lastData.length);
    }

    @Override
    public boolean verifyFinal(byte[] lastData, int inOffset, int inLength) {
        // Only verifying instances hold macToVerify; computing instances must use the overload
        // that takes the MAC explicitly.
        if (macToVerify == null) {
            throw new IllegalStateException(NO_MAC_MESSAGE);
        }
        return verifyFinal(lastData, inOffset, inLength, macToVerify, 0, macToVerify.length);
    }

    @Override
    public boolean verifyFinal(byte[] nullOrPlainToVerify, int dataOffset, int dataLength, byte[] macToVerify, int macOffset, int macLength) {
        if (macToVerify == null) {
            throw new IllegalArgumentException(NO_MAC_MESSAGE);
        }
        if (nullOrPlainToVerify != null) {
            update(nullOrPlainToVerify, dataOffset, dataLength);
        }
        // doFinal runs even when the lengths later turn out to differ, so the Mac is reset after
        // every verify call.
        byte[] macToCheck = mac.doFinal();
        boolean result = false;
        // A MAC of the wrong length, or a range past the supplied array, counts as a failed
        // verification rather than an exception. Otherwise MessageDigest.isEqual compares the two
        // MACs.
        if (macToCheck.length == macLength && macToVerify.length - macOffset >= macLength) {
            byte[] suppliedMac = Arrays.copyOfRange(macToVerify, macOffset, macOffset + macLength);
            result = MessageDigest.isEqual(macToCheck, suppliedMac);
        }
        if (log.isInfoEnabled()) {
            StringBuilder s = new StringBuilder();
            if (result) {
                s.append("1.2.1.11.8 6.8: Verified MAC data with stored key");
            } else {
                s.append("1.2.1.11.8 6.9: Error verifying MAC data with key, verify failed");
            }
            key.appendKeyInfo(s);
            OriginIdFormatter.appendOriginId(header.computeMuid(), s);
            log.info(s.toString());
        }
        return result;
    }

    @Override
    public void setHeaderFormat(HeaderFormat headerFormat) throws KMException {
        // The format may change only while no parsed MAC exists, because a parsed header already
        // fixed the format.
        if (this.macToVerify != null) {
            throw new KMHeaderException("MAC to verify already set.");
        }
        CipherSpec spec = (CipherSpec) this.key.getAlgorithm();
        // the 1.5 header formats only support HMAC/SHA256
        if ((headerFormat == HeaderFormat.VERSION_1_5 || headerFormat == HeaderFormat.VERSION_1_5_BASE64)
                && !spec.getTransformation().equalsIgnoreCase("HmacSHA256")) {
            throw new KMHeaderException(headerFormat.toString() + " only supports Hmac/SHA-256.");
        }
        // The new header replaces the current one and affects both getOutputSize and the next
        // computeFinal.
        header = Header.create(headerFormat);
    }

    @Override
    public KMKey getKMKey() {
        // checkGetKey runs every time before the key is handed out.
        key.getUsageGuard().checkGetKey();
        return key;
    }

    @Override
    public int getOutputSize() {
        // compute the size for the header and the MAC.
        int size = mac.getMacLength() + header.computeSizeFor(key, 0);
        // Streaming output is Base64, so the raw size rounds up to 4 characters per 3-byte group;
        // for example, 50 bytes need 68.
        if (header.isStreaming()) {
            size = Base64.encodedLength(size);
        }
        return size;
    }

    @Override
    public void reset() {
        // Only the Mac state is cleared; the header and macToVerify stay as they are.
        mac.reset();
    }

    @Override
    public void clearSensitiveData() {
        // The key and context references are dropped, and macToVerify is overwritten before it is
        // released.
        this.key = null;
        this.context = null;
        this.mac.reset();
        Overwrite.overwrite(macToVerify);
        this.macToVerify = null;
    }

}
