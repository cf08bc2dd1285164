package com.rsa.kmc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class KMUUID implements Serializable
{

  /**
   * Changing this value breaks deserialization of KMUUIDs written earlier.
   */
  private static final long serialVersionUID = 3855996694855472396L;

  private final long mostSignificantBits;
  private final long leastSignificantBits;

  public KMUUID(long mostSignificantBits,
                long leastSignificantBits)
  {
    this.mostSignificantBits = mostSignificantBits;
    this.leastSignificantBits = leastSignificantBits;
  }

  public KMUUID(String uuidStr) {
    // A null string fails here with NullPointerException. Only the length and the dash positions
    // are checked, and parseHexSegment checks the hex digits.
    validateFormat(uuidStr);

    final StringBuilder uuidBuilder =
        new StringBuilder(uuidStr.replaceAll("-", ""));
    // Each 8-digit segment fits in a non-negative long, so the OR does not sign-extend. Example:
    // "00000001-0002-0003-0004-000000000005" gives most 0x0000000100020003 and least
    // 0x0004000000000005.
    leastSignificantBits = parseHexSegment(uuidBuilder, 24)
        | (parseHexSegment(uuidBuilder, 16) << 32);
    mostSignificantBits = parseHexSegment(uuidBuilder, 8)
        | (parseHexSegment(uuidBuilder, 0) << 32);
  }

  private long parseHexSegment(StringBuilder builder, int offset) {
    try {
      // Upper- and lower-case hex both parse, but toString always emits upper case.
      return Long.parseLong(builder.substring(offset, offset + 8), 16);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("UUID has to be represented by the standard 36-char representation");
    }
  }

  private void validateFormat(final String uuidStr) {
    boolean valid = uuidStr.length() == 36 &&
        uuidStr.charAt(8) == '-' &&
        uuidStr.charAt(13) == '-' &&
        uuidStr.charAt(18) == '-' &&
        uuidStr.charAt(23) == '-';
    if (!valid) {
      throw new IllegalArgumentException("UUID has to be represented by the standard 36-char representation");
    }
  }

  /**
   * Returns the most significant 64 bits of this UUID's 128 bit value.
   */
  public long getMostSignificantBits()
  {
    return mostSignificantBits;
  }

  /**
   * Returns the least significant 64 bits of this UUID's 128 bit value.
   */
  public long getLeastSignificantBits()
  {
    return leastSignificantBits;
  }

  private static String toPaddedHex(long number, int length) {
    StringBuilder builder = new StringBuilder(Long.toHexString(number));
    while (builder.length() < length) {
      builder.insert(0, "0");
    }
    return builder.toString().toUpperCase();
  }

  /**
   * Returns the standard 36-character representation of this UUID
   * (8-4-4-4-12 hex digits), with upper-case hex digits.
   *
   * @return A string representation of this UUID
   */
  public String toString()
  {
    // Unsigned shifts and masks keep each part non-negative before it is padded to 8, 4, 4, 4 and
    // 12 digits.
    return toPaddedHex((this.mostSignificantBits >>> 32), 8) + "-" +
        toPaddedHex((this.mostSignificantBits >> 16) & 0xFFFF, 4) + "-" +
        toPaddedHex((this.mostSignificantBits) & 0xFFFF, 4) + "-" +
        toPaddedHex(this.leastSignificantBits >>> 48, 4) + "-" +
        toPaddedHex(this.leastSignificantBits & 0xFFFFFFFFFFFFL, 12);
  }

  /**
   * Returns a hash code for this UUID.
   */
  public int hashCode()
  {
    // XOR of the four 32-bit halves, so equal UUIDs always give equal hashes.
    return ((int)(this.mostSignificantBits >>> 32) ^
        (int) this.mostSignificantBits ^
        (int)(this.leastSignificantBits >>> 32) ^
        (int) this.leastSignificantBits);
  }

  /**
   * Compares this object to the specified object.  The result is
   * <code>true</code> if and only if the argument is a <code>KMUUID</code>
   * object that contains the same value as this object.
   */
  public boolean equals(Object obj)
  {
    if ( ! (obj instanceof KMUUID) ) {
      return false;
    }

    final KMUUID that = (KMUUID)obj;
    return ((this.mostSignificantBits == that.mostSignificantBits) &&
        (this.leastSignificantBits == that.leastSignificantBits));
  }

  /**
   * Returns the byte representation of this UUID.
   */
  public byte[] toByteArray() {
    // Big-endian, most significant bits first. Example: most 0x0000000100020003 gives leading
    // bytes 00 00 00 01 00 02 00 03.
    byte[] uuidBytes = new byte[16];
    writeLong(uuidBytes, 0, mostSignificantBits);
    writeLong(uuidBytes, 8, leastSignificantBits);
    return uuidBytes;
  }

  private void writeLong(final byte[] uuidBytes, int offset, long longValue) {
    for (int shift = 56; shift >= 0; shift -= 8) {
      uuidBytes[offset++] = (byte)(longValue >>> shift);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
  }

  private void writeObject(ObjectOutputStream o) throws IOException {
    o.defaultWriteObject();
  }

}
