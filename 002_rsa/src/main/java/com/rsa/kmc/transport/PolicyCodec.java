/*
 * Serializes a Policy as just its integer policy id through IntegerSerializer, and reads it back
 * by decoding the id and asking Policy.getPolicy for it, so only the id round-trips and everything
 * else comes from that lookup.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.core.policy.Policy;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class PolicyCodec extends Serializer {

  static final PolicyCodec INSTANCE = new PolicyCodec();

  Serializer integerCodec = IntegerSerializer.INSTANCE;

  private PolicyCodec() {
  }

  @Override
  public void writeTo(
          Object target, WritableByteChannel out,
          ByteBuffer workBuffer)
          throws KMException {

    Policy policy = (Policy) target;
    Integer policyId = policy.getPolicyID();

    integerCodec.writeTo(policyId, out, workBuffer);
  }

  @Override
  public Object readFrom(Map source, StringBuilder key) throws KMException {
    Integer policyId = (Integer)integerCodec.readFrom(source, key);

    return Policy.getPolicy(policyId);
  }
}
