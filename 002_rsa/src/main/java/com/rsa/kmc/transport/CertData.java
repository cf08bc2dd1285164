package com.rsa.kmc.transport;

/**
 * A certificate and the password that protects it, as text.
 */
public final class CertData {

    private final String certData;

    private final String certPass;

    public CertData(String certData, String certPass) {
        this.certData = certData;
        this.certPass = certPass;
    }

    public String getCertData() {
        return certData;
    }

    public String getCertPass() {
        return certPass;
    }
}
