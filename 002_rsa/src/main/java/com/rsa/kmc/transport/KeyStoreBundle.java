package com.rsa.kmc.transport;

/**
 * The key store the server issues at auto-enrolment: the server's answer to the client's challenge,
 * the key store bytes, its encrypted password, and the salt and IV that password was encrypted with.
 */
public final class KeyStoreBundle {

    private final byte[] serverAuthResponse;

    private final byte[] keyStoreBytes;

    private final byte[] keyStorePass;

    private final byte[] keyIv;

    private final byte[] keySalt;

    public KeyStoreBundle(byte[] serverAuthResponse, byte[] keyStoreBytes, byte[] keyStorePass,
            byte[] keyIv, byte[] keySalt) {
        this.serverAuthResponse = serverAuthResponse.clone();
        this.keyStoreBytes = keyStoreBytes.clone();
        this.keyStorePass = keyStorePass.clone();
        this.keyIv = keyIv.clone();
        this.keySalt = keySalt.clone();
    }

    public byte[] getServerAuthResponse() {
        return serverAuthResponse.clone();
    }

    public byte[] getKeyStoreBytes() {
        return keyStoreBytes.clone();
    }

    public byte[] getKeyStorePass() {
        return keyStorePass.clone();
    }

    public byte[] getKeyIv() {
        return keyIv.clone();
    }

    public byte[] getKeySalt() {
        return keySalt.clone();
    }
}
