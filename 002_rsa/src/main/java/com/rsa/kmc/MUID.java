package com.rsa.kmc;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The 32-byte identifier the key server gives each key; the originator id is a MUID too. MUIDs
 * compare by content. The length is checked where the bytes come from the server, not here.
 */
public final class MUID implements Serializable {

  private static final long serialVersionUID = 5209655712300887518L;

  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  private final byte[] value;

  /**
   * Creates a MUID from a copy of the given bytes.
   */
  public MUID(byte[] value) {
    this.value = value.clone();
  }

  /**
   * Reads back the text written by toString: two hex digits per byte, in either case.
   */
  public MUID(String hex) {
    // A null string fails here with NullPointerException.
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("MUID has to be represented by an even number of hex digits");
    }
    value = new byte[hex.length() / 2];
    for (int i = 0; i < value.length; i++) {
      int high = Character.digit(hex.charAt(2 * i), 16);
      int low = Character.digit(hex.charAt(2 * i + 1), 16);
      if (high < 0 || low < 0) {
        throw new IllegalArgumentException("MUID has to be represented by hex digits");
      }
      value[i] = (byte) ((high << 4) | low);
    }
  }

  /**
   * Returns a copy of the MUID bytes.
   */
  public byte[] toByteArray() {
    return value.clone();
  }

  /**
   * Returns the bytes as upper-case hex digits, 64 for a 32-byte MUID, with no separators.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder(value.length * 2);
    for (int i = 0; i < value.length; i++) {
      sb.append(HEX_DIGITS[(value[i] >> 4) & 0x0F]);
      sb.append(HEX_DIGITS[value[i] & 0x0F]);
    }
    return sb.toString();
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof MUID)) {
      return false;
    }
    return Arrays.equals(value, ((MUID) obj).value);
  }

  public int hashCode() {
    return Arrays.hashCode(value);
  }
}
