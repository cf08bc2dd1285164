/*
 * Unchecked exception with no state of its own; each constructor passes its message and cause
 * straight to RuntimeException.
 */
package com.rsa.kmc.transport;

public class SerializationRuntimeException
  extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  
  public SerializationRuntimeException() {}
  
  /**
   * The Exception and Throwable overloads behave alike; Java picks the narrower one when the
   * argument's static type is an Exception.
   */
  public SerializationRuntimeException(Exception cause)
  {
    super(cause);
  }
  
  public SerializationRuntimeException(String message)
  {
    super(message);
  }
  
  public SerializationRuntimeException(String message, Exception cause)
  {
    super(message, cause);
  }
  
  public SerializationRuntimeException(Throwable cause)
  {
    super(cause);
  }
  
  public SerializationRuntimeException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
