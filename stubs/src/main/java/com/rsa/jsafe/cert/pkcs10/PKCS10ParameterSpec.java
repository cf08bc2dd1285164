/*
 * Stand-in for the maker's PKCS#10 request contents: subject, public key, signature algorithm name and
 * extension request, read by the CertRequestFactory stand-in.
 */
package com.rsa.jsafe.cert.pkcs10;

import com.rsa.jsafe.cert.X509ExtensionRequestSpec;

import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

/**
 * Stores its four arguments without checking them, so null is accepted; CertRequestFactory treats
 * a null extension request as no extensions.
 */
public class PKCS10ParameterSpec {
    private final X500Principal subject;
    private final PublicKey publicKey;
    private final String signatureAlgorithm;
    private final X509ExtensionRequestSpec extensionRequest;

    public PKCS10ParameterSpec(X500Principal subject, PublicKey publicKey, String signatureAlgorithm,
            X509ExtensionRequestSpec extensionRequest) {
        this.subject = subject;
        this.publicKey = publicKey;
        this.signatureAlgorithm = signatureAlgorithm;
        this.extensionRequest = extensionRequest;
    }

    public X500Principal getSubject() {
        return subject;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public X509ExtensionRequestSpec getExtensionRequest() {
        return extensionRequest;
    }
}
