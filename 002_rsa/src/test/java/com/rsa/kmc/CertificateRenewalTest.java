package com.rsa.kmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.Test;

/**
 * Certificate renewal: a registered client whose certificate expires within
 * pki.client_keystore_expiry days fetches a new key store from the server at start, keeps the old
 * one as .bak, and talks to the server with the new certificate from then on.
 */
public class CertificateRenewalTest {

    private static BigInteger serial(File keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyStore);
        try {
            ks.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        return ((X509Certificate) ks.getCertificate("client")).getSerialNumber();
    }

    @Test
    public void certificateInsideTheWindowIsRenewedAndUsed() throws Exception {
        Properties props = KeyServerFixture.clientProperties(KeyServerFixture.shared());
        File store = new File(KeyServerFixture.newFolder("renew"), "client.p12");
        Files.copy(new File(props.getProperty(KMConfig.PROP_PKI_CLIENT_KEYSTORE_FILE)).toPath(), store.toPath());
        props.setProperty(KMConfig.PROP_PKI_CLIENT_KEYSTORE_FILE, store.getPath());
        BigInteger oldSerial = serial(store, props.getProperty(KMConfig.PROP_PKI_CLIENT_KEYSTORE_PASSWORD));
        // renewal needs a client id, so the client registers first
        new KMConfig(props).shutdown();

        props.setProperty(KMConfig.PROP_AUTO_UPDATE_CERTIFICATE, "true");
        // the server issues certificates for 365 days
        props.setProperty(KMConfig.PROP_PKI_CLIENT_KEYSTORE_EXPIRY, "400");
        KMConfig config = new KMConfig(props);
        BigInteger newSerial;
        byte[] data = "renewed".getBytes();
        try {
            assertEquals(oldSerial, serial(new File(store.getPath() + ".bak"),
                    props.getProperty(KMConfig.PROP_PKI_CLIENT_KEYSTORE_PASSWORD)));
            // the originator is registered again over TLS: the server saw the new certificate
            newSerial = config.getOriginatorInfo().getSerialNumber();
            assertFalse(oldSerial.equals(newSerial));
            KMContext ctx = config.newKMContext();
            assertArrayEquals(data, ctx.decrypt(ctx.encrypt("AES_CBC_256", data)));
        } finally {
            config.shutdown();
        }

        // a restart loads the renewed key store with the stored password
        props.setProperty(KMConfig.PROP_AUTO_UPDATE_CERTIFICATE, "false");
        props.remove(KMConfig.PROP_PKI_CLIENT_KEYSTORE_EXPIRY);
        config = new KMConfig(props);
        try {
            assertEquals(newSerial, config.getOriginatorInfo().getSerialNumber());
            assertTrue(config.newKMContext().isServerAvailable());
        } finally {
            config.shutdown();
        }
    }
}
