package com.rsa.kmc.transport;

/**
 * An Object that contains a byte and an int.
 */
public class ByteIntPair {
    private byte kind;
    private int count;

    public byte getKind() {
        return kind;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
