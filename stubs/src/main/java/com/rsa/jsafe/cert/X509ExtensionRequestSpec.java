/*
 * Stand-in for the maker's extension-request settings of a certificate request: the nine X.509 key-usage
 * flags, index i being key-usage bit i (0 digitalSignature ... 8 decipherOnly).
 */
package com.rsa.jsafe.cert;

public class X509ExtensionRequestSpec {
    private boolean[] keyUsage;

    public void setKeyUsage(boolean[] keyUsage) {
        this.keyUsage = keyUsage == null ? null : (boolean[]) keyUsage.clone();
    }

    boolean[] getKeyUsage() {
        return keyUsage;
    }
}
