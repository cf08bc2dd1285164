/*
 * Serializes a TweakKey as three keyed fields and rebuilds it from a path-keyed map; EmuRpcClient
 * uses it to decode the retrieveTrustStore result. getKeyData travels under ".certData",
 * getVersion under ".hashIterationCount" and getTweakData under ".clientAuthChallenge".
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class TweakKeyCodec extends Serializer {
     /**
      * readFrom uses these key texts as literals, so a change here must be made there too.
      */
     private static final String CERT_DATA_KEY = ".certData";

     private static final String HASH_ITERATION_COUNT_KEY = ".hashIterationCount";

     private static final String CLIENT_AUTH_CHALLENGE_KEY = ".clientAuthChallenge";

     private static final byte[] CERT_DATA_KEY_BYTES = ByteUtils.toUtf8Bytes(".certData");

     private static final byte[] HASH_ITERATION_COUNT_KEY_BYTES = ByteUtils
       .toUtf8Bytes(".hashIterationCount");

     private static final byte[] CLIENT_AUTH_CHALLENGE_KEY_BYTES = ByteUtils
       .toUtf8Bytes(".clientAuthChallenge");

     /**
      * Stateless, so one shared instance serves every call.
      */
     static final TweakKeyCodec INSTANCE = new TweakKeyCodec();

     private TweakKeyCodec() {
     }

     @Override
     public void writeTo(Object object, WritableByteChannel channel, ByteBuffer buffer) throws KMException {
          // Fields are written in the same order the TweakKey constructor takes them: key data,
          // version, tweak data.
          TweakKey certData = (TweakKey) object;
          byte[] certDataBytes = certData.getKeyData();
          int hashIterationCount = certData.getVersion();
          byte[] clientAuthChallengeBytes = certData.getTweakData();
          ValueWriter.writeValue(channel, certDataBytes, buffer, CERT_DATA_KEY_BYTES);
          ValueWriter.writeValue(channel, hashIterationCount, buffer,
            HASH_ITERATION_COUNT_KEY_BYTES);
          ValueWriter.writeValue(channel, clientAuthChallengeBytes, buffer, CLIENT_AUTH_CHALLENGE_KEY_BYTES);
     }

     @Override
     public Object readFrom(Map map, StringBuilder path) throws KMException {
          byte[] certDataBytes = (byte[]) MapPathReader.readValue(ArmoredBytesCodec.INSTANCE, map, path,
            ".certData");

          // The read count is unboxed to int before being passed to the TweakKey constructor as
          // its second argument.
          int hashIterationCount = ((Integer) MapPathReader.readValue(IntegerSerializer.INSTANCE, map, path,
            ".hashIterationCount")).intValue();

          byte[] clientAuthChallengeBytes = (byte[]) MapPathReader.readValue(ArmoredBytesCodec.INSTANCE, map,
            path, ".clientAuthChallenge");
          return new TweakKey(certDataBytes, hashIterationCount, clientAuthChallengeBytes);
     }
}
