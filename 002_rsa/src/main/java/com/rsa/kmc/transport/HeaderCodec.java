/*
 * Builds and parses a binary key header made of a type name, key data written by the subclass, and
 * tagged entries, closed by a SHA-256 checksum entry over everything before it. encode checks the
 * space with computeSize, writes the body, then appends the checksum. readHeader takes input in
 * pieces and keeps it in one buffer until the whole checksum entry has arrived. parseEntries then
 * collects the entries by name, verifies the checksum and sets the IV and origin id. buffer,
 * headerStart and bodyLength carry state between readHeader calls, so reset must run before
 * another header is parsed.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.MUID;
import com.rsa.kmc.OriginatorInfo;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.ShortBufferException;

public abstract class HeaderCodec extends Header {

	/**
	 * Each entry is this four-byte marker, then a four-byte name length that counts the name and
	 * its NULL_BYTE, then the name, a four-byte data length and the data.
	 */
	static final byte[] ENTRY_MARKER = { -1, -1, -1, -1 };
	private static final String DIGEST_ALGORITHM = "SHA-256";
	private static final byte[] IV_TAG = ByteUtils.toUtf8Bytes("iv");
	/**
	 * Written where parseEntries reads the name length; "iv" plus its NULL_BYTE is 3 bytes.
	 */
	private static final byte[] KEY_TYPE_TAG = { 0, 0, 0, 3 };
	private static final byte[] CHECKSUM_TAG = ByteUtils.toUtf8Bytes("csum");
	/**
	 * Same role for the checksum entry, whose name "csum" plus NULL_BYTE is 5 bytes; ALG_TYPE_TAG
	 * does the same for "orid".
	 */
	private static final byte[] CERT_TYPE_TAG = { 0, 0, 0, 5 };
	private static final byte[] ALG_TYPE_TAG = { 0, 0, 0, 5 };
	private static final byte[] ORIGINATOR_TAG = ByteUtils.toUtf8Bytes("orid");
	private static final byte[] DIGEST_LENGTH_TAG = { 0, 0, 0, 32 };
	/**
	 * Maps each entry name to a ByteBuffer holding exactly its data bytes; when a name repeats,
	 * the last one parsed wins.
	 */
	protected Map entries = new HashMap();
	protected ByteBuffer buffer;
	/**
	 * Index in buffer of the checksum entry's name, -1 until found; bodyLength is that entry's
	 * data length, 0 until read.
	 */
	private int headerStart = -1;
	private int bodyLength = 0;

	@Override
	public final int encode(KMKey key, OriginatorInfo originId, byte[] iv, byte[] dst,
			int offset, boolean checksum) throws ShortBufferException {

		int ivLength = iv == null ? 0 : iv.length;

		if (dst.length - offset < this.computeSize(ivLength))
			throw new ShortBufferException("Output buffer too short.");

		int length = this.encodeBody(key, originId, iv, dst, offset, checksum);
		return this.finishHeader(dst, offset, length);
	}

	private int encodeBody(KMKey key, OriginatorInfo originId, byte[] iv, byte[] dst, int offset,
			boolean checksum) {

		int head = offset;
		byte[] typeBytes = ByteUtils.toUtf8Bytes(this.getTypeName());
		head += ByteArrays.copyAll(typeBytes, dst, head);
		dst[head++] = NULL_BYTE;
		int keyLength = this.writeKeyData(key, iv, dst, head);
		head += keyLength;

		if (iv != null) {

			head += ByteArrays.copyAll(ENTRY_MARKER, dst, head);
			head += ByteArrays.copyAll(KEY_TYPE_TAG, dst, head);
			head += ByteArrays.copyAll(IV_TAG, dst, head);
			dst[head++] = NULL_BYTE;
			byte[] lenbuf = ByteUtils.intToBytes(iv.length);
			head += ByteArrays.copyAll(lenbuf, dst, head);
			head += ByteArrays.copyAll(iv, dst, head);
		}

		if (originId != null) {

			head += this.writeOriginId(originId.getOriginId().toByteArray(), dst, head);
		}

		return head - offset;
	}

	protected int writeOriginId(byte[] originId, byte[] dst, int offset) {

		int head = offset;
		head += ByteArrays.copyAll(ENTRY_MARKER, dst, head);
		head += ByteArrays.copyAll(ALG_TYPE_TAG, dst, head);
		head += ByteArrays.copyAll(ORIGINATOR_TAG, dst, head);
		dst[head++] = NULL_BYTE;
		// The data length written here is the constant DIGEST_LENGTH_TAG, not the length of
		// originId, so parseEntries takes that many bytes as this entry's data.
		head += ByteArrays.copyAll(DIGEST_LENGTH_TAG, dst, head);
		head += ByteArrays.copyAll(originId, dst, head);
		return head - offset;
	}

	private int finishHeader(byte[] dst, int offset, int length) {

		int head = offset + length;
		// The digest covers only the body bytes starting at offset. It is computed before the
		// checksum entry is appended after them.
		byte[] ss = this.sha256(dst, offset, length);
		head += ByteArrays.copyAll(ENTRY_MARKER, dst, head);
		head += ByteArrays.copyAll(CERT_TYPE_TAG, dst, head);
		head += ByteArrays.copyAll(CHECKSUM_TAG, dst, head);
		dst[head++] = NULL_BYTE;
		byte[] lenbuf = ByteUtils.intToBytes(ss.length);
		head += ByteArrays.copyAll(lenbuf, dst, head);
		head += ByteArrays.copyAll(ss, dst, head);
		this.active = true;
		return head - offset;
	}

	protected byte[] sha256(byte[] dst, int offset, int length) {

		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance(DIGEST_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		md.update(dst, offset, length);
		return md.digest();
	}

	protected void verifyChecksum(byte[] src, byte[] csum, int offset, int length)
			throws KMHeaderException {

		byte[] ss = this.sha256(src, offset, length);

		if (!Arrays.equals(ss, csum))
			throw new KMHeaderException("Checksum check failed.");
	}

	protected abstract String getTypeName();

	protected void setIv(byte[] src, int offset, int length) {
		this.data = new byte[length];
		System.arraycopy(src, offset, this.data, 0, length);
	}

	protected void setOriginId(ByteBuffer buf) {

		if (buf != null)
			this.sourceMuid = new MUID(buf.array());
	}

	@Override
	public MUID computeMuid() {

		return this.sourceMuid;
	}

	@Override
	public int readHeader(byte[] src, int offset, int length, boolean checksum)
			throws KMHeaderException {

		if (this.buffer == null)
			this.buffer = ByteBuffer.allocate(1000);

		int ssize = 500;
		int bufpos = this.buffer.position();

		if (length < ssize) {

			buffer.put(src, offset, length);

		} else {

			buffer.put(src, offset, ssize);
		}

		if (this.headerStart == -1) {

			int dlen = CHECKSUM_TAG.length + 1;
			// The search starts up to five bytes before the previous end of the buffer, so a
			// "csum" tag split across two calls is still found.
			int dstart = bufpos - dlen < 0 ? 0 : bufpos - dlen;
			this.headerStart =
					this.indexOfChecksumTag(this.buffer.array(), dstart, length + dlen);

			if (this.headerStart == -1)
				return length;
		}

		// Nine bytes past the tag's start are needed: the four bytes of "csum", the NULL_BYTE and
		// the four-byte data length.
		if (this.headerStart + 9 > this.buffer.position())
			return length;

		if (this.bodyLength == 0) {

			int lenStart = this.headerStart + CHECKSUM_TAG.length + 1;
			int bodyLen = ByteUtils.readInt(this.buffer.array(), lenStart, 4);

			// The length must fit in what remains of the buffer after the length field, or the
			// header is rejected.
			if (bodyLen < 0 || bodyLen > this.buffer.capacity() - (lenStart + 4))
				throw new KMHeaderException("Invalid header length.");

			this.bodyLength = bodyLen;
		}

		// End of the checksum entry, which closes the header. For example, a tag at 96 with 32
		// data bytes gives 96+4+1+4+32 = 137.
		int parseStart = this.headerStart + CHECKSUM_TAG.length + 1 + 4 + this.bodyLength;

		if (parseStart > this.buffer.position())
			return length;

		this.parseEntries(this.buffer.array(), 0, parseStart);
		this.active = true;
		// Returns how many bytes of this call's input belonged to the header. For a 137-byte
		// header arriving in one 200-byte call, bufpos is 0 and 137 is returned; until the header
		// is complete the whole length is reported.
		return parseStart - bufpos;
	}

	protected void parseEntries(byte[] src, int offset, int length) throws KMHeaderException {

		// an entry needs at least its marker and two length fields
		int end = offset + length;
		int remaining = end - 12;
		int head = offset;

		// Bytes that do not start a marker, such as the type name and the key data, are stepped
		// over one at a time.
		while (head <= remaining) {

			if (ByteArrays.matchesAt(ENTRY_MARKER, src, head)) {

				head += ENTRY_MARKER.length;
				int namelen = ByteUtils.readInt(src, head, 4);
				head += 4;

				if (namelen < 1 || namelen > end - head - 4)
					throw new KMHeaderException("Invalid header entry.");

				String name = ByteUtils.fromUtf8(src, head, namelen - 1);
				head += namelen;
				int datalen = ByteUtils.readInt(src, head, 4);
				head += 4;

				if (datalen < 0 || datalen > end - head)
					throw new KMHeaderException("Invalid header entry.");

				ByteBuffer data = ByteBuffer.allocate(datalen);
				data.put(src, head, datalen);
				this.entries.put(name, data);
				head += datalen;

			} else {

				++head;
			}
		}

		// 49 is the size of the checksum entry: marker 4, name length 4, "csum" and NULL_BYTE 5,
		// data length 4, digest 32.
		if (this.entries.get("csum") == null || length < 49)
			throw new KMHeaderException("Checksum check failed.");

		// the trailing checksum entry is not covered by the checksum
		this.verifyChecksum(src,
				((ByteBuffer) this.entries.get("csum")).array(),
				offset,
				length - 49);

		if (this.entries.get("iv") != null) {
			byte[] iv = ((ByteBuffer) this.entries.get("iv")).array();
			this.setIv(iv, 0, iv.length);
		}

		this.setOriginId((ByteBuffer) this.entries.get("orid"));
	}

	private int indexOfChecksumTag(byte[] src, int offset, int length) {

		int max = offset + length - CHECKSUM_TAG.length - 1;
		int index = offset;

		while (index <= max) {

			int found = ByteArrays.indexOfByte(src, index, max - index, CHECKSUM_TAG[0]);

			if (found == -1)
				break;

			if (ByteArrays.regionEquals(CHECKSUM_TAG, 0, src, found, CHECKSUM_TAG.length))
				return found;

			index = found + 1;
		}

		return -1;
	}

	protected abstract int writeKeyData(KMKey key, byte[] iv, byte[] dst, int offset);

	@Override
	public int computeSize(int ivLength) {

		// 57 is the base count. An IV adds 15 bytes of framing plus its own length, and the
		// checksum entry adds 49. For example, a 16-byte IV gives 57 + 31 + 49 = 137.
		int size = 57;

		if (ivLength > 0)
			size += 15 + ivLength;

		size += 49;
		return size;
	}

	@Override
	public int computeSizeFor(KMKey key, int ivLength) {

		return this.computeSize(ivLength);
	}

	/**
	 * Clears all parse state, so the next readHeader call starts a new header in a new buffer.
	 */
	@Override
	public void reset() {

		super.reset();
		this.entries.clear();
		this.buffer = null;
		this.headerStart = -1;
		this.bodyLength = 0;
	}
}
