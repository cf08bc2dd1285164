package com.rsa.kmc.transport;

import com.rsa.kmc.Algorithm;
import com.rsa.kmc.KMException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

/**
 * Writes an Algorithm as three keyed values and reads them back into a CipherSpec.
 */
public final class AlgorithmCodec
  extends Serializer
{
  private static final String CIPHER_KEY = ".cipher";
  private static final String MODE_KEY = ".mode";
  private static final String KEY_SIZE_KEY = ".keySize";
  /**
   * These byte forms must stay equal to the literals used in readFrom, or written values can't be
   * found again.
   */
  private static final byte[] CIPHER_KEY_BYTES = ByteUtils.toUtf8Bytes(".cipher");
  private static final byte[] MODE_KEY_BYTES = ByteUtils.toUtf8Bytes(".mode");
  private static final byte[] KEY_SIZE_KEY_BYTES = ByteUtils.toUtf8Bytes(".keySize");
  static final AlgorithmCodec INSTANCE = new AlgorithmCodec();
  
  private AlgorithmCodec() {}
  
  @Override
  public void writeTo(Object paramObject, WritableByteChannel paramWritableByteChannel, ByteBuffer paramByteBuffer)
    throws KMException
  {
    Algorithm localAlgorithm = (Algorithm)paramObject;
    
    Integer localInteger = localAlgorithm.getKeySize();
    String str1 = localAlgorithm.getMode();
    
    String str2 = localAlgorithm.getName();
    
    // Values are written as keySize, mode, cipher. Reading looks each one up by key, so the read
    // order doesn't have to match.
    ValueWriter.writeValue(paramWritableByteChannel, localInteger, paramByteBuffer, KEY_SIZE_KEY_BYTES);
    
    ValueWriter.writeValue(paramWritableByteChannel, str1, paramByteBuffer, MODE_KEY_BYTES);
    
    ValueWriter.writeValue(paramWritableByteChannel, str2, paramByteBuffer, CIPHER_KEY_BYTES);
  }
  
  @Override
  public Object readFrom(Map paramMap, StringBuilder paramStringBuilder)
    throws KMException
  {
    // Each field sits at the current path plus its key, so a path "alg" gives "alg.cipher",
    // "alg.mode" and "alg.keySize".
    String str1 = (String)MapPathReader.readValue(StringCodec.INSTANCE, paramMap, paramStringBuilder, ".cipher");
    
    String str2 = (String)MapPathReader.readValue(StringCodec.INSTANCE, paramMap, paramStringBuilder, ".mode");
    
    Integer localInteger = (Integer)MapPathReader.readValue(IntegerSerializer.INSTANCE, paramMap, paramStringBuilder, ".keySize");
    
    return new CipherSpec(str1, str2, localInteger);
  }
}
