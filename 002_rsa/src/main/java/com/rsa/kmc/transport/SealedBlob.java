package com.rsa.kmc.transport;

/**
 * A <code>SealedBlob</code> holds a data byte array, an integer version and a mac byte array.
 * The arrays are copied on the way in and out.
 */
public final class SealedBlob {

    private final byte[] data;
    private final int version;
    private final byte[] mac;

    /**
     * Instantiate a new <code>SealedBlob</code>.
     * 
     * @param data the encoded data
     * @param version the version
     * @param mac the mac
     */
    public SealedBlob(byte[] data, int version, byte[] mac) {
        this.data = data.clone();
        this.version = version;
        this.mac = mac.clone();
    }

    /** @return the blob of data */
    public byte[] getData() {
        return data.clone();
    }

    /** @return the version */
    public int getVersion() {
        return version;
    }

    /** @return the mac */
    public byte[] getMac() {
        return mac.clone();
    }

}
