package com.rsa.kmc.transport;

import com.rsa.kmc.Attribute;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.KeyState;
import com.rsa.kmc.core.client.ClientInfo;
import com.rsa.kmc.core.origin.OriginatorInfoImpl;
import com.rsa.kmc.core.policy.IdentityPolicy;
import com.rsa.kmc.core.policy.Policy;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

/**
 *  Supplies a method to write a value of a wide range of types
 *  to a byte channel.<p/>
 *
 *  Internally selects an appropriate serializer according
 *  the the class of the object to be written; values without
 *  a serializer are written as arrays.<p/>
 */
public final class ValueWriter {
  private static final String LENGTH_NAME = "length";

  /**
   * The lookup is by exact class. A subclass or other implementation, such as an OriginatorInfo
   * that is not OriginatorInfoImpl, finds no codec and goes to writeArray.
   */
  private static final Map CODECS = new HashMap();

  private ValueWriter() {
  }

  static {
    CODECS.put(Integer.class, IntegerSerializer.INSTANCE);
    CODECS.put(String.class, StringCodec.INSTANCE);
    CODECS.put(byte[].class, ArmoredBytesCodec.INSTANCE);
    CODECS.put(KeyAlias.class, KeyAliasCodec.INSTANCE);
    CODECS.put(Attribute.class, AttributeCodec.INSTANCE);
    CODECS.put(Long.class, LongEncoder.INSTANCE);
    CODECS.put(BigInteger.class, BigIntegerEncoder.INSTANCE);
    CODECS.put(Boolean.class, BooleanSerializer.INSTANCE);
    CODECS.put(KeyState.class, KeyStateSerializer.INSTANCE);
    CODECS.put(StateChange.class, StateActionCodec.INSTANCE);
    CODECS.put(ManagedKey.class, KeyInfoCodec.INSTANCE);
    CODECS.put(CipherSpec.class, AlgorithmCodec.INSTANCE);
    CODECS.put(IdentityPolicy.class, IdentityPolicySerializer.INSTANCE);
    CODECS.put(DataField.class, JobSerializer.INSTANCE);
    CODECS.put(ClientInfo.class, ClientInfoCodec.INSTANCE);
    CODECS.put(OriginatorInfoImpl.class, OriginatorInfoCodec.INSTANCE);
    CODECS.put(ClientStatus.class, ClientStatusSerializer.INSTANCE);
    CODECS.put(CertData.class, CertDataSerializer.INSTANCE);
    CODECS.put(Policy.class, PolicyCodec.INSTANCE);
    CODECS.put(IdentityPolicy.class, IdentityPolicySerializer.INSTANCE);
    CODECS.put(TaggedBytes.class, KeyStoreUpdateSerializer.INSTANCE);
    CODECS.put(KeyStoreBundle.class, KeyStoreSerializer.INSTANCE);
    CODECS.put(SealedBlob.class, CertDataCodec.INSTANCE);
    CODECS.put(TweakKey.class, TweakKeyCodec.INSTANCE);
  }

  /**
   * Writes values to out.
   * @param out  The output channel.
   * @param target   The target object.
   * @param workBuffer   A {@link ByteBuffer} instance to be used.
   * @param bytesKey     The full key to write as raw bytes.
   * @throws KMException
   */
  public static void writeValue(
          WritableByteChannel out,
          Object target,
          ByteBuffer workBuffer,
          byte[] bytesKey)
          throws KMException {
    // A null target throws NullPointerException here.
    Serializer codec = (Serializer) CODECS.get(target.getClass());

    // The work buffer holds the key path built so far, and bytesKey is appended after it. For
    // example, prefix "a" plus key ".b" gives "a.b". Restoring the position at the end lets the
    // next sibling key ".c" give "a.c".
    int savedPosition = workBuffer.position();
    workBuffer.put(bytesKey);

    if (codec != null) {
      codec.writeTo(target, out, workBuffer);
    } else {
      writeArray(target, out, workBuffer);
    }

    // clear() resets the limit to capacity; the prefix bytes before savedPosition stay in place.
    workBuffer.clear().position(savedPosition);
  }

  /**
   * Writes an array as its length followed by its elements keyed by index.
   */
  private static void writeArray(
          Object target, WritableByteChannel out,
          ByteBuffer workBuffer)
          throws KMException {
    // Values without a codec must be Object[]; any other type fails this cast.
    Object[] array = (Object[]) target;

    // Array key "list" yields "list.length", then "list.0", "list.1" and so on.
    workBuffer.put((byte) '.');
    byte[] _key;
    int startPosition = workBuffer.position();

    int len = array.length;
    writeValue(out, Integer.valueOf(len), workBuffer, LENGTH_NAME.getBytes());

    for (int i = 0; i < len; i++) {
      _key = ByteUtils.toUtf8Bytes(Integer.toString(i));
      writeValue(out, array[i], workBuffer, _key);
      // Back to just after the '.', so each index replaces the previous one.
      workBuffer.clear().position(startPosition);
    }

  }
}
