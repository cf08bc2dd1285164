package com.rsa.kmc;

/**
 * A KMException for header errors.
 */
public final class KMHeaderException extends KMException {
  /**
   * Constructs a new KMHeaderException with the specified detail message.
   */
  public KMHeaderException(String msg) {
    // A catch block for KMException also catches this subclass, so catch this type first when
    // header errors need separate handling.
    super(msg);
  }

  /**
   * Constructs a new KMHeaderException with the specified detail message and cause.
   */
  public KMHeaderException(String msg, Throwable cause) {
    super(msg, cause);
  }

  /**
   * Constructs a new KMHeaderException with the specified cause.
   */
  public KMHeaderException(Throwable cause) {
    super(cause);
  }
}
