/*
 * Immutable value holding key bytes, a version number and tweak bytes. The constructor and both
 * byte getters clone their arrays, so callers never share the stored arrays, and null arrays fail
 * at the clone. Equality compares both arrays by content plus the version, and hashCode adds the
 * same three parts so equal keys hash equally.
 */
package com.rsa.kmc.transport;

import java.util.Arrays;

/**
 * Immutable holder of key data, a version and tweak data.
 */
public final class TweakKey {
    private final byte[] keyData;
    private final int version;
    private final byte[] tweakData;

    /**
     * 
     * @param key key data, copied
     * @param version key version
     * @param tweak tweak data, copied
     */
    public TweakKey(final byte[] key, final int version, final byte[] tweak) {
        keyData = (byte[]) key.clone();
        this.version = version;
        tweakData = (byte[]) tweak.clone();
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof TweakKey)) {
            return false;
        }

        TweakKey other = (TweakKey) obj;

        return Arrays.equals(keyData, other.keyData)
                && Arrays.equals(tweakData, other.tweakData)
                && version == other.version;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keyData) + Arrays.hashCode(tweakData) + version;
    }

    public byte[] getKeyData() {
        return (byte[]) keyData.clone();
    }

    public int getVersion() {
        return version;
    }

    public byte[] getTweakData() {
        return (byte[]) tweakData.clone();
    }
}
