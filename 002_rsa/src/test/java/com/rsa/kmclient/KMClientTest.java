/*
 * Drives KMClient against the shared key server fixture. Properties are written to a file,
 * initialize must return 0, and keys are fetched by class and by id. After shutdown, a further
 * getKey is refused. A second initialize from the same file, and a constructor taking the key
 * store password apart from the file, must give an equal key. Each refusal, from a null key class
 * to a bad key id, must surface as KMSException with a telling message.
 */
package com.rsa.kmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.kmc.KMConfig;
import com.rsa.kmc.KeyServerFixture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * KMClient set up from a properties file, with the key store password from the file or as an
 * argument, handing out keys by key class and by id.
 */
public class KMClientTest {

    /**
     * Each call writes into a new folder from the fixture, and the stream is closed in finally
     * even if store fails. Returns the file's path.
     */
    static String write(Properties props) throws Exception {
        File file = new File(KeyServerFixture.newFolder("kmclient"), "client.properties");
        OutputStream out = new FileOutputStream(file);
        try {
            props.store(out, null);
        } finally {
            out.close();
        }
        return file.getPath();
    }

    /**
     * Passes only if getKey throws KMSException and its message contains the given text.
     */
    private static void assertRefused(KMClient client, String keyClass, String keyId, String message) {
        try {
            client.getKey(keyClass, keyId);
            fail("getKey(" + keyClass + ", " + keyId + ") must be refused");
        } catch (KMSException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    @Test
    public void initializeFromAFileThenGetKeysByClassAndById() throws Exception {
        String file = write(KeyServerFixture.clientProperties(KeyServerFixture.shared()));
        KMClient client = new KMClient();
        assertEquals(0, client.initialize(file));
        KMSKey byClass = client.getKey("AES_CBC_256", null);
        assertEquals(256, byClass.getKeyLength());
        // A lookup by the id of the class-chosen key must return an equal key.
        assertEquals(byClass, client.getKey("AES_CBC_256", byClass.getKeyID()));
        client.shutdown();
        assertRefused(client, "AES_CBC_256", null, "not initialized");

        // again from the same file, now with this client's registration in place
        assertEquals(0, client.initialize(file));
        assertEquals(byClass, client.getKey("AES_CBC_256", byClass.getKeyID()));
        client.shutdown();

        Properties props = KeyServerFixture.clientProperties(KeyServerFixture.shared());
        // The password is taken out of the file, so only the constructor argument can supply it.
        String password = (String) props.remove(KMConfig.PROP_PKI_CLIENT_KEYSTORE_PASSWORD);
        KMClient withPassword = new KMClient(write(props), password.toCharArray());
        assertEquals(byClass, withPassword.getKey("AES_CBC_256", byClass.getKeyID()));
        withPassword.shutdown();
    }

    @Test
    public void mistakesAreReportedAsKMSException() throws Exception {
        KMClient client = new KMClient();
        // The null key class is reported even before initialization, ahead of "not initialized".
        assertRefused(client, null, null, "keyClass cannot be null");
        assertRefused(client, "AES_CBC_256", null, "not initialized");
        try {
            client.encryptData("AES_CBC_256", new byte[] {1}, false);
            fail("encryptData before initialize");
        } catch (KMSException expected) {
        }
        try {
            // The path names a file that was never written in a fresh folder.
            client.initialize(new File(KeyServerFixture.newFolder("kmclient"), "missing.properties").getPath());
            fail("a missing configuration file");
        } catch (KMSException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Unable to load configuration file"));
        }

        client.initialize(write(KeyServerFixture.clientProperties(KeyServerFixture.shared())));
        // "abc" fails the id format check, while "1" passes it but fails in the lookup with
        // "getKey error".
        assertRefused(client, "AES_CBC_256", "abc", "invalid keyId format");
        assertRefused(client, "AES_CBC_256", "1", "getKey error");
        client.shutdown();
    }
}
