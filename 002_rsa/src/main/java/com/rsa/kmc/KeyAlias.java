package com.rsa.kmc;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * An alias of a key: a byte string chosen by the application. Aliases compare by content.
 */
public final class KeyAlias implements Serializable {

  private static final long serialVersionUID = 488270146809667986L;

  private static final Charset ASCII = Charset.forName("US-ASCII");

  private final byte[] value;

  /**
   * Creates an alias from a copy of the given bytes.
   */
  public KeyAlias(byte[] value) {
    this.value = value.clone();
  }

  /**
   * Returns a copy of the alias bytes.
   */
  public byte[] toByteArray() {
    return value.clone();
  }

  /**
   * Returns the alias bytes read as ASCII text.
   */
  public String toASCIIString() {
    return new String(value, ASCII);
  }

  public String toString() {
    return toASCIIString();
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof KeyAlias)) {
      return false;
    }
    return Arrays.equals(value, ((KeyAlias) obj).value);
  }

  public int hashCode() {
    return Arrays.hashCode(value);
  }
}
