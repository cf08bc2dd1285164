/*
 * Stand-in for the maker's certificate-request class: holds the DER encoding of a signed request made by the
 * CertRequestFactory stand-in.
 */
package com.rsa.jsafe.cert;

public class CertRequest {
    private final byte[] encoded;

    CertRequest(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return (byte[]) encoded.clone();
    }
}
