package com.rsa.kmc.transport;

import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.MUID;
import com.rsa.kmc.OriginatorInfo;

import javax.crypto.ShortBufferException;

/**
 * A header made of a null terminated key id followed by an optional IV.
 */
class KeyHeaderProcessor extends Header {
  /** Number of bytes in version and length data fields of the header. */
  private static final int BASE_LEN = 1 + 4;

  private static final double FACTOR = 1.5;

  static final int KEY_LENGTH = 16;

  byte[] header;

  private int headerPosition;


  @Override
  public int encode(KMKey key, OriginatorInfo ctx, byte[] iv, byte[] output,
          int offset, boolean asBytes) throws ShortBufferException {
    // calibrate the length of the IV
    int ivLength = (iv == null) ? 0 : KEY_LENGTH;

    String keyId = Integer.toString(key.getId());

    // Room check using the id's digit count. For id 1234 with an IV, 21 bytes must remain after
    // offset.
    if ( (output.length - offset) < (keyId.length() + 1 + ivLength)) {
      throw new ShortBufferException("Output buffer too short.");
    }
    int off = 0;

    // Now copy in turn
    byte[] temp = ByteUtils.toUtf8Bytes(keyId);
    System.arraycopy(temp, 0, output, offset + off, temp.length);
    off += temp.length;
    output[offset + off] = 0;
    off += 1;

    if (iv != null) {
      System.arraycopy(iv, 0, output, offset + off, iv.length);
      // Advances by KEY_LENGTH whatever iv.length is, so the IV is expected to be exactly 16
      // bytes.
      off += KEY_LENGTH;
    }

    active = true;

    return off;

  }

  @Override
  public int computeSize(int base) {
    // Always adds the fixed 5 bytes; computeSizeFor gives the exact size when the key is known.
    return BASE_LEN + base;
  }

  /**
   * Uses the length of the key id when a key is given.
   */
  @Override
  public int computeSizeFor(KMKey key, int base) {
    if (key != null) {
      // For id 1234 this is 4 + 1 + base.
      return Integer.toString(key.getId()).length() + 1 + base;
    }
    return BASE_LEN + base;
  }

  /**
   * True only when at least 5 bytes remain and the byte at offset + 4 is 0, which is the layout of
   * a 4-digit id.
   */
  public static boolean hasNullTerminator(byte[] buffer, int offset) {
    if ( (buffer.length - offset) < BASE_LEN) {
      return false;
    }

    return buffer[offset + 4] == 0;
  }

  /**
   * Requires offset 0, at least 4 bytes, and len within the buffer. Up to 10 bytes may precede the
   * first 0, enough for any int's digits. With no 0 byte present, the whole buffer length is
   * counted.
   */
  static boolean isValidHeaderRange(
          byte[] bytes,
          int offset,
          int len) {
    if ( (bytes.length - offset) < 4) {
      return false;
    }
    if (len > (bytes.length - offset)) {
      return false;
    }
    if (offset != 0) {
      return false;
    }

    // scan for the null terminator after the key id
    int end = offset;
    for (; end < bytes.length && bytes[end] != 0; ) {
      end++;
    }

    // Is the length of the element 10 or less?
    return ( (end - offset) < 11);
  }

  @Override
  public int readHeader(byte[] buffer, int offset, int len, boolean isString)
          throws KMHeaderException {

    // Headers can arrive split across calls. Bytes collect in header (5 bytes, plus 16 unless
    // isString), and the return value is how many bytes were consumed. Parsing happens once the
    // buffer is full.
    int ivLength = isString ? 0 : KEY_LENGTH;

    if (header == null) {
      header = new byte[BASE_LEN + ivLength];
    }

    int count = len;
    if ( (header.length - headerPosition) < count) {
      count = header.length - headerPosition;
    }

    System.arraycopy(buffer, offset, header, headerPosition, count);
    headerPosition += count;

    if (headerPosition == header.length) {
      parseHeader(isString);

      active = true;
    }

    return count;
  }

  protected void parseHeader(boolean isString) throws KMHeaderException {
    // Streamed headers still hold the key id digits that encode writes; Header.decode turns them
    // into the int read below, as it does for one-shot data (where it leaves the int as it is).
    header = decode(header, 0, header.length);

    int off = 0;

    // The first 4 bytes are the key id, kept in length (getLength); byte 4 is skipped, and bytes
    // 5 to 20 become the IV.
    length = ByteUtils.readInt(header, off, 4);
    off += 4;

    if (!isString) {
      data = new byte[KEY_LENGTH];
      System.arraycopy(header, off + 1, data, 0, KEY_LENGTH);
    }

  }

  @Override
  protected double getVersion() {
    return FACTOR;
  }

  @Override
  public void reset() {
    // Discards partly collected header bytes so the next readHeader starts fresh.
    super.reset();

    this.header = null;

    this.headerPosition = 0;
  }

  @Override
  public MUID computeMuid() {
    // MUID is not included in the header
    return null;
  }

}
