/*
 * Uses a server of its own because it narrows the policy on it. A first config registers the
 * client and is shut down, setPolicy narrows the policy, and a second config with the same
 * settings opens a context that must be refused each key-managing call. Most refusals surface as a
 * SecurityException; signData instead throws a KMException whose cause is the SecurityException.
 */
package com.rsa.kmc;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

import stub.keyserver.StubKeyServer;

/**
 * The client policy guards the key-managing jobs: a client whose policy lacks create, update,
 * certificate request, roll-over and sign is refused those and keeps put.
 */
public class KeyPolicyTest {

    @Test
    public void refusesWhatThePolicyLacks() throws Exception {
        StubKeyServer server = KeyServerFixture.start();
        try {
            Properties props = KeyServerFixture.clientProperties(server);
            new KMConfig(props).shutdown();
            // encrypt, decrypt, hmac, hmac verify, get key, put key, verify: no 6-10
            server.setPolicy(null, "keys-limited", new int[] { 0, 1, 2, 3, 4, 5, 11 });
            KMConfig config = new KMConfig(props);
            KMContext ctx = config.newKMContext();
            KeyState active = new KeyState(State.ACTIVATED, SubState.PROTECT_AND_PROCESS);
            try {
                // Creating a key without supplied bytes is refused, while the spec with 32 key
                // bytes below is accepted.
                ctx.createKey(new KMKeySpec(new KeyAlias[0], "AES_CBC_256", new Attribute[0], active));
                fail("created without the create policy");
            } catch (SecurityException expected) {
            }
            KMKey put = ctx.createKey(new KMKeySpec(new KeyAlias[0], "AES_CBC_256", new Attribute[0], new byte[32], active));
            try {
                // The put key is then used to show that a state change is refused.
                put.changeState(StateAction.DEACTIVATE);
                fail("changed state without the update policy");
            } catch (SecurityException expected) {
            }
            // Fetching the RSA key works under the get key policy and supplies the id and UUID for
            // the certificate calls.
            KMKey rsa = ctx.getKeyByKeyClassName("RSA_2048");
            try {
                ctx.getCertRequestById("CN=x", 1, SignatureAlgorithm.RSA_WITH_SHA256, false, rsa.getId());
                fail("certificate request without its policy");
            } catch (SecurityException expected) {
            }
            try {
                ctx.getCertRollOverRequest(rsa.getUUID());
                fail("roll-over without its policy");
            } catch (SecurityException expected) {
            }
            try {
                // Unlike the calls above, signing wraps the refusal in a KMException.
                ctx.signData("RSA_2048", new byte[1], DigestAlgorithm.RSA_WITH_SHA256);
                fail("signed without the sign policy");
            } catch (KMException expected) {
                assertTrue(expected.getCause() instanceof SecurityException);
            }
            config.shutdown();
        } finally {
            server.stop();
        }
    }
}
