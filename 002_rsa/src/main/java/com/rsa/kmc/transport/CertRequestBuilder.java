package com.rsa.kmc.transport;

import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.CertRequestFactory;
import com.rsa.jsafe.cert.X509ExtensionRequestSpec;
import com.rsa.jsafe.cert.pkcs10.PKCS10ParameterSpec;
import com.rsa.jsafe.cert.pkcs10.PKCS10SigningParameters;
import com.rsa.kmc.KMException;
import com.rsa.kmc.SignatureAlgorithm;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

/**
 * Utility for generating PKCS#10 Certificate Signing Requests (CSRs). A CSR holds the subject's distinguished
 * name, the subject public key and the requested key usage, and is signed with the subject's private key.
 */
public final class CertRequestBuilder
{
    private CertRequestBuilder() {
        // hide the default constructor
    }

    /**
     * Creates a PKCS #10 Certificate Signature Request.
     * @param subjectPrivateKey the subject's private key.
     * @param subjectPublicKey the subject's public key.
     * @param subjectPrincipal the subject principal in RFC 2253 form.
     * @param keyUsageBits the usage of the key such as encryption or signing.
     * @param sigAlgorithm the signature algorithm to use to sign the CSR.
     * @param encodeDer not used.
     * @return the encoded CSR.
     * @throws KMException
     */
    public static byte[] createCsr(PrivateKey subjectPrivateKey, PublicKey subjectPublicKey, String subjectPrincipal, int keyUsageBits,
            SignatureAlgorithm sigAlgorithm, boolean encodeDer) throws KMException {

        // Sets which fields will be part of the CSR (in this case, subject
        // principal, subject public key, signature type, and key usage flags).
        X500Principal the_principal = new X500Principal(subjectPrincipal);
        // The X500Principal above throws IllegalArgumentException for a malformed name, and that
        // exception is not turned into a KMException.
        X509ExtensionRequestSpec extSpec = new X509ExtensionRequestSpec();
        extSpec.setKeyUsage(keyUsageBits(keyUsageBits));
        PKCS10ParameterSpec paramSpec = new PKCS10ParameterSpec(the_principal, subjectPublicKey, sigAlgorithm.getAlgorithmName(), extSpec);

        // Signs the Certificate Request using the subject's private key.
        PKCS10SigningParameters signParams = new PKCS10SigningParameters(subjectPrivateKey);
        CertRequest certRequest;
        try {
            // Any failure while generating or signing the request becomes a KMException that
            // carries only the message, not the cause.
            certRequest = CertRequestFactory.getInstance("PKCS10").generateRequest(paramSpec, signParams);
        } catch (Exception e) {
            throw new KMException(e.getMessage());
        }

        return certRequest.getEncoded();
    }

    /**
     * Translates key usage bits into the array of flags accepted by
     * X509ExtensionRequestSpec.setKeyUsage.
     *
     * @param keyUsageBits raw flags representing a single key usage type.
     * @return an array of true/false for each of the 9 key usage positions.
     */
    private static boolean[] keyUsageBits(int keyUsageBits) {
        // The nine positions cover the X.509 key usage bits, numbered 0 to 8.
        final int maxKeyUsageBits = 9;
        boolean[] linearUsageBits = new boolean[maxKeyUsageBits];
        // Example: 4 sets only position 2, since 4 >> 2 is 1. The value 5, which has two bits set,
        // also sets only position 2.
        for (int i = 0; i < linearUsageBits.length; i++) {
            // a position is set when the low byte of the value shifted
            // down to it equals exactly 1.
            if (((keyUsageBits >> i) & 0xFF) == 1)
                linearUsageBits[i] = true;
        }

        return linearUsageBits;
    }
}
