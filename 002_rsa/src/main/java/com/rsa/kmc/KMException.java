package com.rsa.kmc;

/**
 * A general exception of the Key Management Client.
 */
public class KMException extends Exception {
  /**
   * Construct a KMException with the specified message. 
   */
  public KMException(String msg) {
    // The message is kept as given, and getCause returns null.
    super(msg);
  }

  /**
   * Construct a KMException with the specified cause.
   */
  public KMException(Throwable cause) {
    // Throwable's constructor takes the message from cause.toString().
    super(cause);
  }

  /**
   * Construct a KMException with the specified message and cause.
   */
  public KMException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
