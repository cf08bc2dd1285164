package com.rsa.kmc;

/**
 * A KMException for failures while talking to the key server or while encoding and decoding
 * the values exchanged with it.
 */
public class TransportException extends KMException {
  /**
   * Constructs a TransportException with the specified message.
   */
  public TransportException(String msg) {
    super(msg);
  }

  /**
   * Constructs a TransportException with the specified cause.
   */
  public TransportException(Throwable cause) {
    super(cause);
  }

  /**
   * Constructs a TransportException with the specified message and cause.
   */
  public TransportException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
