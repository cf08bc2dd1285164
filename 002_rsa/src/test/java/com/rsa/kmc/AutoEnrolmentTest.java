package com.rsa.kmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rsa.kmc.transport.ClientSettings;
import com.rsa.kmc.transport.HttpsTransport;
import com.rsa.kmc.transport.KeyServerClient;
import com.rsa.kmc.transport.MessageFilter;

import stub.keyserver.StubKeyServer;

/**
 * Auto-enrolment: a client without a key-store file fetches its trust and key stores from the
 * server with the activation code, persists them, and starts with them. Before enrolment it has no
 * trust file either; the caller hands it the server's CA as the trust store.
 */
public class AutoEnrolmentTest {

    private static StubKeyServer server;
    private static KeyStore serverTrust;

    @BeforeClass
    public static void setUp() throws Exception {
        server = KeyServerFixture.shared();
        serverTrust = KeyStore.getInstance(KeyStore.getDefaultType());
        serverTrust.load(null, null);
        InputStream in = new FileInputStream(
                KeyServerFixture.clientProperties(server).getProperty(KMConfig.PROP_PKI_SERVER_KEYSTORE_FILE));
        try {
            serverTrust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        } finally {
            in.close();
        }
    }

    /** The server's client settings with auto-enrolment on and key-store and trust files not yet there. */
    private static Properties enrolProperties(File dir) throws Exception {
        Properties props = KeyServerFixture.clientProperties(server);
        props.remove(KMConfig.PROP_PKI_CLIENT_KEYSTORE_PASSWORD);
        props.setProperty(KMConfig.PROP_AUTO_REGISTER_ENABLE, "true");
        props.setProperty(KMConfig.PROP_PKI_CLIENT_KEYSTORE_FILE, new File(dir, "client.p12").getPath());
        props.setProperty(KMConfig.PROP_PKI_SERVER_KEYSTORE_FILE, new File(dir, "trust.pem").getPath());
        props.setProperty(KMConfig.PROP_CLIENT_REG_FILE_NAME, new File(dir, "client.registration").getPath());
        return props;
    }

    private static KMConfig enrol(Properties props) throws KMException {
        return new KMConfig("localhost", server.getPort(), null, null, serverTrust, null, props);
    }

    @Test
    public void enrolsPersistsAndRestartsWithTheIssuedStores() throws Exception {
        File dir = KeyServerFixture.newFolder("enrol");
        byte[] data = "enrolled".getBytes();
        KMConfig config = enrol(enrolProperties(dir));
        byte[] cipherText;
        try {
            // key calls need the issued client certificate: the server denies them without one
            cipherText = config.newKMContext().encrypt("AES_CBC_256", data);
        } finally {
            config.shutdown();
        }
        assertTrue(new File(dir, "client.p12").isFile());
        assertTrue(new File(dir, "trust.pem").isFile());

        // a restart finds the key store, so it uses the persisted files instead of enrolling again
        config = new KMConfig(enrolProperties(dir));
        try {
            assertArrayEquals(data, config.newKMContext().decrypt(cipherText));
        } finally {
            config.shutdown();
        }
    }

    /** Enrolment must fail and leave no key store, trust file or password behind. */
    private static void assertRefused(String why) throws Exception {
        File dir = KeyServerFixture.newFolder("enrol");
        Properties props = enrolProperties(dir);
        if (why.equals("wrong activation code")) {
            props.setProperty(KMConfig.PROP_ACTIVATION_CODE, "not-the-code");
        }
        try {
            enrol(props);
            fail("enrolled despite a " + why);
        } catch (KMException expected) {
        }
        assertFalse(new File(dir, "client.p12").exists());
        assertFalse(new File(dir, "trust.pem").exists());
        assertFalse(new File(dir, "client.registration").exists());
    }

    @Test
    public void wrongActivationCodeOrServerResponseIsRefused() throws Exception {
        assertRefused("wrong activation code");

        // in place of HTTPS, a filter that forwards to the server and spoils its challenge response
        KeyServerClient.setCallbackHandler(new MessageFilter() {
            private final HttpsTransport https = new HttpsTransport();

            public void handle(ClientSettings settings) throws TransportException {
                https.handle(settings);
            }

            public byte[] transform(byte[] request) throws TransportException {
                return new String(https.transform(request)).replaceFirst("serverAuthResponse=[^\\n]*",
                        "serverAuthResponse=AAAAAAAAAAAAAAAAAAAAAAAAAAA=").getBytes();
            }
        });
        try {
            assertRefused("wrong server response");
        } finally {
            KeyServerClient.setCallbackHandler(null);
        }
    }
}
