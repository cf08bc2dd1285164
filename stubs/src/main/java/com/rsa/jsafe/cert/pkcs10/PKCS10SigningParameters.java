/*
 * Stand-in for the maker's PKCS#10 signing settings: the private key that signs the request.
 */
package com.rsa.jsafe.cert.pkcs10;

import java.security.PrivateKey;

public class PKCS10SigningParameters {
    private final PrivateKey privateKey;

    public PKCS10SigningParameters(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
