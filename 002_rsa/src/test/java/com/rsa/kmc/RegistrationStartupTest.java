/*
 * With LockBox enabled, a first KMConfig registers and shuts down, and the test then opens the
 * registration file directly as a Store with the same settings to read the client id, client info,
 * server public key, policy and originator. A second start with those settings must reuse the
 * stored identity. The other test alters one byte of the stored policy signature, persists it and
 * expects start-up to throw, leaving the stored policy unchanged.
 */
package com.rsa.kmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.rsa.kmc.core.client.ClientInfo;
import com.rsa.kmc.core.client.Store;
import com.rsa.kmc.core.policy.IdentityPolicy;
import com.rsa.kmc.core.policy.Policy;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import org.junit.Test;

/**
 * Start-up with registration on: client id, client info, server key, signed policy and originator
 * land in the LockBox registration store, and a restart reads them back.
 */
public class RegistrationStartupTest {

    /**
     * Each call gets its own registration file from clientProperties, so each test works on a
     * store of its own.
     */
    private static Properties lockBoxProperties() throws Exception {
        Properties props = KeyServerFixture.clientProperties(KeyServerFixture.shared());
        props.setProperty(KMConfig.PROP_LOCKBOX_ENABLE, "true");
        props.setProperty(KMConfig.PROP_LOCKBOX_ADMIN_PWD, "lockbox admin");
        return props;
    }

    /**
     * The Store is opened on the configured registration file with the same properties, which
     * carry the LockBox settings.
     */
    private static Store store(Properties props) throws Exception {
        return new Store(props.getProperty(KMConfig.PROP_CLIENT_REG_FILE_NAME), props);
    }

    @Test
    public void restartReadsTheRegistrationBackFromTheLockBox() throws Exception {
        Properties props = lockBoxProperties();
        KMConfig first = new KMConfig(props);
        OriginatorInfo origin = first.getOriginatorInfo();
        assertNotNull(origin);
        // The originator records the running user's login from the user.name system property.
        assertEquals(System.getProperty("user.name"), origin.getUserLogin());
        first.shutdown();

        Store stored = store(props);
        String clientId = (String) stored.get(Store.CLIENT_ID);
        assertNotNull(clientId);
        ClientInfo info = (ClientInfo) stored.get(Store.CLIENT_INFO);
        assertEquals(origin.getAppName(), info.getAppName());
        // Parsing the stored bytes as an X.509 RSA public key throws unless the server key was
        // stored in that form.
        KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec((byte[]) stored.get(Store.SERVER_PUBLIC_KEY)));
        IdentityPolicy policy = (IdentityPolicy) stored.get(Store.POLICY);
        // The stored policy grants every Policy value, one entry for each.
        assertEquals(Policy.values().length, policy.getPolicies().length);
        assertEquals(origin.getOriginId(), ((OriginatorInfo) stored.get(Store.ORIGINATOR_INFO)).getOriginId());

        // a second start: the server would hand out a new client id and originator id if asked
        KMConfig second = new KMConfig(props);
        // The second start must reuse the stored originator id, registration date and client id.
        assertEquals(origin.getOriginId(), second.getOriginatorInfo().getOriginId());
        assertEquals(origin.getRegistrationDate(), second.getOriginatorInfo().getRegistrationDate());
        assertEquals(clientId, store(props).get(Store.CLIENT_ID));
        KMContext context = second.newKMContext();
        assertEquals(32, context.getKeyByKeyClassName("AES_CBC_256").getKeyData().length);
        second.shutdown();
        // Shutting down the config closes the contexts it opened.
        assertFalse(context.isOpen());
    }

    @Test
    public void aStoredPolicyWithAWrongSignatureStopsStartUp() throws Exception {
        Properties props = lockBoxProperties();
        new KMConfig(props).shutdown();

        Store stored = store(props);
        IdentityPolicy policy = (IdentityPolicy) stored.get(Store.POLICY);
        byte[] signature = policy.getSignature();
        // Bit 0 of the middle byte is flipped, and the policy is rebuilt with the same name and
        // entries so only the signature differs.
        signature[signature.length / 2] ^= 1;
        stored.put(Store.POLICY, new IdentityPolicy(policy.getName(), policy.getPolicies(), signature));
        // persist writes the altered store back to the registration file before the restart.
        stored.persist();

        try {
            new KMConfig(props);
            fail("a policy whose signature does not verify must stop start-up");
        } catch (KMException expected) {
        }
        // the tampered policy is left as it was, so the next start fails too
        assertArrayEquals(signature, ((IdentityPolicy) store(props).get(Store.POLICY)).getSignature());
    }
}
