/*
 * Tests PKCS#10 requests for one RSA_2048 key, created once per class under a unique alias. check
 * parses each returned request and checks its signature against its own public key. It also checks
 * that the public key equals the key's, and it checks the subject, the signature algorithm and
 * every key-usage bit. The roll-over test first stores a self-signed certificate on the key. It
 * then asks for roll-over requests by UUID and by MUID and expects a new key each time.
 */
package com.rsa.kmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PKCS#10 certificate requests for an RSA key, found by id, UUID, MUID, class name or alias,
 * and certificate roll-over requests by UUID and MUID.
 */
public class CertRequestTest extends ConnectedTest {

    private static KMKey rsa;
    private static KeyAlias alias;

    /**
     * The name differs from ConnectedTest.connect, so JUnit runs both, and ctx is already open
     * here.
     */
    @BeforeClass
    public static void createKey() throws Exception {
        // The nanoTime suffix keeps the alias unique on a server that other test classes also use.
        alias = new KeyAlias(("csr-" + System.nanoTime()).getBytes());
        rsa = ctx.createKey(new KMKeySpec(new KeyAlias[] { alias }, "RSA_2048", new Attribute[0],
                new KeyState(State.ACTIVATED, SubState.PROTECT_AND_PROCESS)));
    }

    /** Parses the key's request and checks its signature, key, subject and key usage (bit i, position i). */
    private static PKCS10CertificationRequest check(KMKey key, String dn, int usage, String sigAlg)
            throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(key.getCertRequestData());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        assertArrayEquals(key.getPublicKeyData(), csr.getSubjectPublicKeyInfo().getEncoded());
        assertEquals(new X500Name(dn), csr.getSubject());
        if (sigAlg != null) {
            assertEquals(new DefaultSignatureAlgorithmIdentifierFinder().find(sigAlg), csr.getSignatureAlgorithm());
        }
        // When usage is 0, no extension request is expected at all. Otherwise there is exactly
        // one, and it holds the key usage.
        org.bouncycastle.asn1.pkcs.Attribute[] req = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
        assertEquals(usage == 0 ? 0 : 1, req.length);
        // All nine bits are checked, so unrequested usages must be absent. Bits 0 to 7 map to 0x80
        // >> i. Bit 8 maps to 0x8000. For example, usage 4 is bit 2, which is 0x20, and usage 256
        // is bit 8, which is 0x8000.
        for (int i = 0; i < 9 && usage != 0; i++) {
            KeyUsage ku = KeyUsage.fromExtensions(Extensions.getInstance(req[0].getAttrValues().getObjectAt(0)));
            assertEquals("key usage bit " + i, ((usage >> i) & 1) == 1, ku.hasUsages(i < 8 ? 0x80 >> i : 0x8000));
        }
        return csr;
    }

    @Test
    public void requestsByEachLookup() throws Exception {
        String dn = "CN=Key Test,O=Tests,C=DE";
        // Each lookup pairs a SignatureAlgorithm constant with the JCA name the request must
        // carry.
        check(ctx.getCertRequestById(dn, 1, SignatureAlgorithm.RSA_WITH_SHA1, false, rsa.getId()), dn, 1, "SHA1withRSA");
        check(ctx.getCertRequestByUUID(dn, 4, SignatureAlgorithm.RSA_WITH_SHA256, false, rsa.getUUID()), dn, 4,
                "SHA256withRSA");
        check(ctx.getCertRequestByMUID(dn, 32, SignatureAlgorithm.RSA_WITH_SHA384, true, rsa.getMUID()), dn, 32,
                "SHA384withRSA");
        check(ctx.getCertRequestByAlias(dn, 256, SignatureAlgorithm.RSA_WITH_SHA512, false, alias), dn, 256,
                "SHA512withRSA");
        // A class-name lookup picks the key itself, so only its class is known in advance.
        KMKey byClass = ctx.getCertRequestByKeyClassName(dn, 2, SignatureAlgorithm.RSA_WITH_SHA256, false, "RSA_2048");
        assertEquals("RSA_2048", byClass.getKeyClassName());
        check(byClass, dn, 2, "SHA256withRSA");

        try {
            ctx.getCertRequestByKeyClassName(dn, 1, SignatureAlgorithm.RSA_WITH_SHA256, false, "AES_CBC_256");
            fail("a certificate request for a symmetric key");
        } catch (IllegalArgumentException expected) {
            // the key data is no PKCS#8 private key
        }
    }

    @Test
    public void rollsOverByUuidAndMuid() throws Exception {
        // First a certificate for the key, issued from its own request and stored on the server.
        String dn = "CN=Rolled,O=Tests";
        KMKey withCsr = ctx.getCertRequestByUUID(dn, 1, SignatureAlgorithm.RSA_WITH_SHA256, false, rsa.getUUID());
        PKCS10CertificationRequest csr = check(withCsr, dn, 1, null);
        // The returned key data is a PKCS#8 private key. The certificate is self-signed: the
        // subject is also the issuer, and it is valid for 86400000 ms, which is one day.
        PrivateKey issuer = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(withCsr.getKeyData()));
        byte[] cert = new X509v3CertificateBuilder(csr.getSubject(), BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer)).getEncoded();
        withCsr.setCertData(cert);
        ctx.updateKey(withCsr);
        // Purging makes the next lookup go to the server, so the check shows that the server
        // stored the certificate.
        ctx.purgeCache();
        assertArrayEquals(cert, ctx.getKeyByUUID(rsa.getUUID()).getCertData());

        KMKey byUuid = ctx.getCertRollOverRequest(rsa.getUUID());
        KMKey byMuid = ctx.getCertRollOverRequest(rsa.getMUID());
        KMKey[] rolled = { byUuid, byMuid };
        for (int i = 0; i < rolled.length; i++) {
            assertEquals("RSA_2048", rolled[i].getKeyClassName());
            assertFalse(rsa.getUUID().equals(rolled[i].getUUID()));
            assertFalse(rsa.getMUID().equals(rolled[i].getMUID()));
            // A rolled-over request keeps the certificate's subject and SHA256withRSA and carries
            // no key-usage extension.
            check(rolled[i], dn, 0, "SHA256withRSA");
        }
        // Two roll-over calls yield two distinct new keys.
        assertFalse(byUuid.getMUID().equals(byMuid.getMUID()));
    }
}
