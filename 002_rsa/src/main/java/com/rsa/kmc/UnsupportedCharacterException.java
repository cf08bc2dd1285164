package com.rsa.kmc;

/**
 * Thrown when a character or value lies outside the alphabet of a format. Unchecked, so the
 * cipher methods that declare only the JCE exceptions can let it through.
 */
public class UnsupportedCharacterException extends RuntimeException {
  /**
   * Constructs an UnsupportedCharacterException with the specified message.
   */
  public UnsupportedCharacterException(String msg) {
    super(msg);
  }
}
