package com.rsa.kmc.transport;

/**
 * Unchecked exception for serialization failures. It can carry a message, a cause, or both, and
 * the cause may be an Exception or any Throwable.
 */
public class SerializationRuntimeException
  extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  
  public SerializationRuntimeException() {}
  
  public SerializationRuntimeException(Exception paramException)
  {
    super(paramException);
  }
  
  public SerializationRuntimeException(String paramString)
  {
    super(paramString);
  }
  
  public SerializationRuntimeException(String paramString, Exception paramException)
  {
    super(paramString, paramException);
  }
  
  public SerializationRuntimeException(Throwable paramThrowable)
  {
    super(paramThrowable);
  }
  
  public SerializationRuntimeException(String paramString, Throwable paramThrowable)
  {
    super(paramString, paramThrowable);
  }
}
