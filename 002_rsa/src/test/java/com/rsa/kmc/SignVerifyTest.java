/*
 * Signs one message under the RSA_2048 key class with each entry of DIGESTS, through the context
 * and through KMSignVerifier objects. Verification must accept the untouched pair and reject a
 * one-bit change to either the data or the signature. ctx.verifySignedData and ctx.getSignVerifier
 * receive only the data and the signed output, with no key or digest, so that output must tell
 * them both. A 1.5 header and a symmetric key class must each be refused with KMException.
 */
package com.rsa.kmc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Sign and verify with an RSA key of class RSA_2048, through the context and through a
 * KMSignVerifier, with every digest algorithm the library offers.
 */
public class SignVerifyTest extends ConnectedTest {

    /**
     * Eight digests, and the first loop signs and verifies with each in turn, using the entry's
     * name as the failure message.
     */
    private static final DigestAlgorithm[] DIGESTS = { DigestAlgorithm.RSA_WITH_SHA1, DigestAlgorithm.RSA_WITH_MD2,
            DigestAlgorithm.RSA_WITH_MD5, DigestAlgorithm.RSA_WITH_NONE, DigestAlgorithm.RSA_WITH_SHA224,
            DigestAlgorithm.RSA_WITH_SHA256, DigestAlgorithm.RSA_WITH_SHA384, DigestAlgorithm.RSA_WITH_SHA512 };

    /**
     * Returns a copy with the lowest bit of one byte flipped and leaves the original alone. A
     * negative index counts from the end, so at = -1 on a 10-byte array flips index 9.
     */
    private static byte[] changed(byte[] b, int at) {
        byte[] c = (byte[]) b.clone();
        c[at < 0 ? c.length + at : at] ^= 1;
        return c;
    }

    @Test
    public void signsAndVerifiesWithEachDigest() throws Exception {
        byte[] data = "pay 100 to Bob".getBytes("UTF-8");
        for (int i = 0; i < DIGESTS.length; i++) {
            byte[] signed = ctx.signData("RSA_2048", data, DIGESTS[i]);
            assertTrue(DIGESTS[i].toString(), ctx.verifySignedData(data, signed));
            // Byte 4 of "pay 100 to Bob" is '1' (0x31); flipping its low bit gives '0', so "pay
            // 000 to Bob" must fail against the original signature.
            assertFalse(DIGESTS[i].toString(), ctx.verifySignedData(changed(data, 4), signed));
            // The last byte of the signed output is changed here, while the data stays intact.
            assertFalse(DIGESTS[i].toString(), ctx.verifySignedData(data, changed(signed, -1)));
        }
        try {
            ctx.signData("RSA_2048", data, DigestAlgorithm.RSA_WITH_SHA256, HeaderFormat.VERSION_1_5);
            fail("signed under a 1.5 header");
        } catch (KMException expected) {
        }
        try {
            ctx.signData("AES_CBC_256", data, DigestAlgorithm.RSA_WITH_SHA256);
            fail("signed with a symmetric key");
        } catch (KMException expected) {
        }
    }

    @Test
    public void signsAndVerifiesThroughSignVerifier() throws Exception {
        byte[] data = "pay 100 to Bob".getBytes("UTF-8");
        KMKey key = ctx.getKeyByKeyClassName("RSA_2048");
        KMSignVerifier signer = key.getSignVerifier(DigestAlgorithm.RSA_WITH_SHA384);
        signer.initSign();
        // The 14-byte message goes in as 4 bytes then 10. The verifiers below must accept it, so
        // split input signs the same as whole input.
        signer.update(data, 0, 4);
        signer.update(data, 4, data.length - 4);
        byte[] signed = signer.sign();

        KMSignVerifier verifier = ctx.getSignVerifier(signed, 0, signed.length);
        verifier.initVerify();
        verifier.update(data);
        assertTrue(verifier.verify());
        // the signed output inside a larger array
        byte[] inside = new byte[signed.length + 5];
        // The signed output sits at offset 3 with 3 bytes before it and 2 after, so verify(inside,
        // 3, length) must read exactly that range.
        System.arraycopy(signed, 0, inside, 3, signed.length);
        verifier = key.getSignVerifier(DigestAlgorithm.RSA_WITH_SHA384);
        verifier.initVerify();
        verifier.update(data);
        assertTrue(verifier.verify(inside, 3, signed.length));
        verifier = ctx.getSignVerifier(signed, 0, signed.length);
        verifier.initVerify();
        verifier.update(changed(data, 0));
        assertFalse(verifier.verify());
        // the key's own verifiers, given the signed output with its header
        verifier = key.getSignVerifier(DigestAlgorithm.RSA_WITH_SHA384);
        verifier.initVerify();
        verifier.update(data);
        assertTrue(verifier.verify(signed));
        // No digest is named here; initVerify takes the signed output itself, including its
        // header, at the start.
        verifier = key.getSignVerifier();
        verifier.initVerify(signed);
        verifier.update(changed(data, 1));
        assertFalse(verifier.verify());

        KMSignVerifier byDefault = key.getSignVerifier();
        byDefault.initSign();
        // A verifier built with no digest can also sign, and its output must pass the context's
        // own check.
        assertTrue(ctx.verifySignedData(data, byDefault.sign(data)));
    }
}
