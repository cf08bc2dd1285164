/*
 * Cache failure type extending SerializationRuntimeException, whose constructors only forward an
 * optional message and cause to the parent constructor with the same arguments.
 */
package com.rsa.kmc.transport;

public class CacheFailureException extends SerializationRuntimeException {
  private static final long serialVersionUID = 1L;

  public CacheFailureException() {
  }

  public CacheFailureException(Exception e) {
    super(e);
  }

  public CacheFailureException(String s) {
    super(s);
  }

  public CacheFailureException(String s, Exception e) {
    super(s, e);
  }

}
