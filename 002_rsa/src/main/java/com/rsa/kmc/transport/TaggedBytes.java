package com.rsa.kmc.transport;

import java.util.Arrays;

/**
 * An immutable class containing an array of bytes and a name for the bytes
 * which serve as a typed identifier.
 */
public final class TaggedBytes {

    private final byte[] bytes;

    private final String name;

    /**
     * Construct an instance of this class with the given set of bytes and name.
     *
     * @param bytes a set of identifying bytes
     * @param name the name to represent the given set of bytes
     */
    public TaggedBytes(byte[] bytes, String name) {
        this.bytes = bytes.clone();
        this.name = name;
    }

    /**
     * Return the identifying bytes for this class.
     *
     * @return the bytes
     */
    public byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * Return the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TaggedBytes)) {
            return false;
        }
        TaggedBytes other = (TaggedBytes) obj;
        return name.equals(other.name) && Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes) + name.hashCode();
    }
}
