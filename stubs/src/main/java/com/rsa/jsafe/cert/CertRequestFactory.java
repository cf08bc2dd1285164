/*
 * Stand-in for the maker's certificate-request factory: builds a signed PKCS#10 request with BouncyCastle
 * (bcpkix), carrying the requested key usage in an extensionRequest attribute.
 */
package com.rsa.jsafe.cert;

import com.rsa.jsafe.cert.pkcs10.PKCS10ParameterSpec;
import com.rsa.jsafe.cert.pkcs10.PKCS10SigningParameters;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Only type PKCS10, in any case, is accepted. A critical keyUsage extension is requested only when
 * some flag is set (flag 0 becomes 0x80, flag 8 becomes 0x8000), and the given private key signs
 * the request.
 */
public final class CertRequestFactory {
    private CertRequestFactory() {
    }

    public static CertRequestFactory getInstance(String type) throws NoSuchAlgorithmException {
        if (!"PKCS10".equalsIgnoreCase(type)) {
            throw new NoSuchAlgorithmException("Unknown certificate request type " + type);
        }
        return new CertRequestFactory();
    }

    public CertRequest generateRequest(PKCS10ParameterSpec spec, PKCS10SigningParameters sign)
            throws OperatorCreationException, IOException {
        JcaPKCS10CertificationRequestBuilder builder =
                new JcaPKCS10CertificationRequestBuilder(spec.getSubject(), spec.getPublicKey());
        boolean[] bits = spec.getExtensionRequest() == null ? null : spec.getExtensionRequest().getKeyUsage();
        int usage = 0;
        for (int i = 0; bits != null && i < bits.length; i++) {
            // X.509 bit i is bit 7 - i of the first byte, bit 8 (decipherOnly) the top bit of the second
            if (bits[i]) {
                usage |= i < 8 ? 0x80 >> i : 0x8000 >> (i - 8);
            }
        }
        if (usage != 0) {
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            extensions.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
        }
        return new CertRequest(builder.build(
                new JcaContentSignerBuilder(spec.getSignatureAlgorithm()).build(sign.getPrivateKey())).getEncoded());
    }
}
