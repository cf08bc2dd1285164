/*
 * Writes an IdentityPolicy to a channel as three keyed values: name, policy array and signature.
 * It rebuilds one from a map by looking up the same keys under a parent path. Writing uses the
 * UTF-8 byte form of each key and reading uses the string form, so the two must stay equal.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.core.policy.IdentityPolicy;
import com.rsa.kmc.core.policy.Policy;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.List;
import java.util.Map;

public final class IdentityPolicySerializer extends Serializer {
    private static final String NAME_KEY = ".name";

    private static final String POLICIES_KEY = ".policies";

    private static final String SIGNATURE_KEY = ".signature";

    private static final byte[] NAME_KEY_BYTES = ByteUtils.toUtf8Bytes(NAME_KEY);

    private static final byte[] POLICIES_KEY_BYTES = ByteUtils.toUtf8Bytes(POLICIES_KEY);

    private static final byte[] SIGNATURE_KEY_BYTES = ByteUtils.toUtf8Bytes(SIGNATURE_KEY);

    /**
     * This is the single shared instance, and the private constructor prevents any others.
     */
    static final IdentityPolicySerializer INSTANCE = new IdentityPolicySerializer();

    private IdentityPolicySerializer() {
        // singleton
    }

    @Override
    public void writeTo(final Object policy, final WritableByteChannel output, final ByteBuffer assistBuffer)
            throws KMException {
        final IdentityPolicy ip = (IdentityPolicy) policy;
        final String name = ip.getName();
        final Policy[] policies = ip.getPolicies();
        final byte[] identityPolicySignature = ip.getSignature();

        // Values are written in the order name, policies, signature, each tagged with its key
        // bytes.
        ValueWriter.writeValue(output, name, assistBuffer, NAME_KEY_BYTES);
        ValueWriter.writeValue(output, policies, assistBuffer, POLICIES_KEY_BYTES);
        ValueWriter.writeValue(output, identityPolicySignature, assistBuffer, SIGNATURE_KEY_BYTES);
    }

    @Override
    public Object readFrom(final Map map, final StringBuilder parent) throws KMException {
        final String name = (String) MapPathReader.readValue(StringCodec.INSTANCE, map, parent, NAME_KEY);
        // Policies come back as a list and are copied into an array to fit the IdentityPolicy
        // constructor.
        final List<Policy> policies = MapPathReader.readList(PolicyCodec.INSTANCE, parent, map, POLICIES_KEY);
        final byte[] identityPolicySignature = (byte[]) MapPathReader.readValue(ArmoredBytesCodec.INSTANCE, map,
                parent, SIGNATURE_KEY);

        return new IdentityPolicy(name, policies.toArray(new Policy[policies.size()]), identityPolicySignature);
    }
}
