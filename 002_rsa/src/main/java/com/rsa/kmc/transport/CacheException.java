/*
 * Cache error type extending SerializationRuntimeException; each constructor passes its message
 * and cause, if any, straight to the matching parent constructor.
 */
package com.rsa.kmc.transport;

public class CacheException extends SerializationRuntimeException {
  private static final long serialVersionUID = 1L;

  public CacheException() {
  }

  public CacheException(Exception e) {
    super(e);
  }

  public CacheException(String s) {
    super(s);
  }

  public CacheException(String s, Exception e) {
    super(s, e);
  }

}
