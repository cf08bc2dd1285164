/*
 * Version 2.1 header codec. It recognises the "RKMC210" magic and writes the key's UUID as a
 * single tagged "uuid" entry. On parse, it rebuilds the KMUUID from that entry after the base
 * class has collected all entries.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.KMUUID;

import java.nio.ByteBuffer;

/**
 * Implementation of {@link HeaderCodec} that operates on Version 2.1 of the transport header format.
 */
final class HeaderV21 extends HeaderCodec {

	private static final String magic = "RKMC210";
	private static final byte[] magicBytes = ByteUtils.toUtf8Bytes(HeaderV21.magic);
	private static final double version = 2.1;

	private static final byte[] uuidTagBytes = ByteUtils.toUtf8Bytes("uuid");
	private static final byte[] typeCode = new byte[] {
        0, 0, 0, 5
    };
	private static final byte[] lengthCode = new byte[] {
        0, 0, 0, 16
    };

    @Override
    protected int writeKeyData(KMKey key, byte[] gmac, byte[] body, int pos) {
    	// Entry layout is ENTRY_MARKER, type code 5, the tag "uuid", a zero terminator, length
    	// code 16, then the UUID bytes. Returns the number of bytes written from pos.
    	int begin = pos;
        pos += ByteArrays.copyAll(ENTRY_MARKER, body, pos);
        pos += ByteArrays.copyAll(HeaderV21.typeCode, body, pos);
        pos += ByteArrays.copyAll(HeaderV21.uuidTagBytes, body, pos);
        body[pos++] = 0;
        pos += ByteArrays.copyAll(HeaderV21.lengthCode, body, pos);
        pos += ByteArrays.copyAll(key.getUUID().toByteArray(), body, pos);
        return (pos - begin);
    }

    @Override
    protected void parseEntries(byte[] data, int pos, int end) throws KMHeaderException {
        super.parseEntries(data, pos, end);
        // A "uuid" entry must be among the parsed entries; its backing array is passed whole.
        ByteBuffer buf = (ByteBuffer)this.entries.get("uuid");
        setUuid(buf.array());
    }

    private void setUuid(byte[] msb) {
        // The last 8 bytes give the low long and any bytes before them give the high long. A
        // 16-byte value splits 8/8, while 8 or fewer bytes leave the high long at 0.
        int split = msb.length - 8;
        long msbValue = 0;
        if (split > 0) {
            msbValue = ByteUtils.readLong(msb, 0, split);
        } else {
            split = 0;
        }
        long lsbValue = ByteUtils.readLong(msb, split, msb.length - split);
        uuid = new KMUUID(msbValue, lsbValue);
    }

    @Override
    public int computeSize(int bodySize) {
        int size = super.computeSize(bodySize);
        // 33 must equal what writeKeyData adds: 29 bytes for type, tag, terminator, length and a
        // 16-byte UUID, plus ENTRY_MARKER.
        size += 33;
        return size;
    }

    @Override
    public int computeSizeFor(KMKey key, int bodySize) {
        // The key is not consulted; the result equals computeSize(bodySize).
        int size = super.computeSize(bodySize);
        size += 33;
        return size;
    }

    /**
     * @param data byte sequence to match against
     * @param pos start offset
     * @return {@code true} if block matches Version 2.1 format
     */
    static boolean matches(byte[] data, int pos) {
        return ByteArrays.matchesAt(magicBytes, data, pos);
    }

    @Override
    protected double getVersion() {
        return version;
    }

    @Override
    protected String getTypeName() {
        return magic;
    }

}
