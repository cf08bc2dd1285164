package com.rsa.kmc.transport;

/**
 * Checked exception that can carry a message, a cause, or both.
 */
public class ClientException
  extends Exception
{
  public ClientException(Exception paramException)
  {
    super(paramException);
  }
  
  public ClientException(String paramString)
  {
    super(paramString);
  }
  
  public ClientException(String paramString, Exception paramException)
  {
    super(paramString, paramException);
  }
}
