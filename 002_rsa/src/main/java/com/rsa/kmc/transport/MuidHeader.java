/*
 * Encodes and parses the header for the RKMC270 format, version 2.7, which carries a key's MUID.
 * writeKeyData writes an entry marker, version bytes, the "muid" tag, a zero byte, a length field
 * and then the MUID bytes. parseEntries lets the superclass fill the entries map and then builds
 * the MUID from the "muid" entry.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.MUID;

import java.nio.ByteBuffer;

final class MuidHeader extends HeaderCodec
{
	private static final String magic = "RKMC270";
	private static final double version = 2.7;
	
	private static final byte[] magicBytes = ByteUtils.toUtf8Bytes(magic);
	private static final byte[] versionBytes = { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x05 };
	
	private static final byte[] muidTagBytes = ByteUtils.toUtf8Bytes("muid");
	private static final byte[] muidLengthBytes = { 
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x20 };
	
	protected int writeKeyData(
			final KMKey key, 
			final byte[] secret, 
			final byte[] out, int p0) {
		int p = p0;
		p+= ByteArrays.copyAll(ENTRY_MARKER, out, p);
		p+= ByteArrays.copyAll(versionBytes, out, p);
		
		p+= ByteArrays.copyAll(muidTagBytes, out, p);
		// Writes a single zero byte between the tag and the length field.
		out[p++] = 0;
		p+= ByteArrays.copyAll(muidLengthBytes, out, p);
		p+= ByteArrays.copyAll(key.getMUID().toByteArray(), out, p);
		
		// Returns the number of bytes written so the caller can advance its own offset.
		return p - p0;
	}
	
	protected void parseEntries(final byte[] bytes, int p, int length) throws KMHeaderException {
		super.parseEntries(bytes, p, length);
		// Runs only after super.parseEntries has filled entries; array() hands over the buffer's
		// whole backing array.
		convertNumericPrefix(((ByteBuffer) entries.get("muid")).array());
	}
	private void convertNumericPrefix(final byte[] muidBytes) {
		// muid is not declared here, so this sets the field inherited from HeaderCodec.
		muid = new MUID(muidBytes);
	}
	
	public int computeSize(int sizeRest) {
		return super.computeSize(sizeRest) + 49;
	}
	public int computeSizeFor(KMKey key, int sizeRest) {
		// Ignores the key and gives the same result as computeSize.
		return super.computeSize(sizeRest) + 49;
	}
	
	static boolean matchesMagic(final byte[] bytes, final int p) {
		// Checks for the magic bytes at offset p, not at the start of the array.
		if (ByteArrays.matchesAt(magicBytes, bytes, p)) {
			return true;
		}
		return false;
	}
	
	protected double getVersion() {
		return version;
	}
	
	protected String getTypeName() {
		return magic;
	}
}
