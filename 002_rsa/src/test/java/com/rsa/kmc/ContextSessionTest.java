/*
 * Checks a KMContext's life cycle. A fresh context is open and reaches the server. Once closed, it
 * throws IllegalStateException on further calls. Another context from the same config stays open
 * until config.shutdown() closes it. A second test drops the TLS-version property and still
 * connects.
 */
package com.rsa.kmc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

import stub.keyserver.StubKeyServer;

/**
 * A KMContext session: open after newKMContext, reports whether the server answers, and refuses
 * work once closed, by itself or by the configuration's shutdown.
 */
public class ContextSessionTest {

    @Test
    public void contextOpensReportsTheServerAndCloses() throws Exception {
        // This test uses its own server because it stops it. Stopping the shared one would break
        // other test classes.
        StubKeyServer server = KeyServerFixture.start();
        KMConfig config = new KMConfig(KeyServerFixture.clientProperties(server));
        KMContext closed = config.newKMContext();
        KMContext other = config.newKMContext();
        assertTrue(closed.isOpen());
        assertTrue(closed.isServerAvailable());

        closed.close();
        assertFalse(closed.isOpen());
        try {
            closed.isServerAvailable();
            fail("a closed context");
        } catch (IllegalStateException expected) {
        }
        try {
            closed.getKeyByKeyClassName("AES_CBC_256");
            fail("a closed context");
        } catch (IllegalStateException expected) {
        }

        assertTrue(other.isOpen());
        server.stop();
        // With the server gone, isServerAvailable returns false instead of throwing, and the
        // context stays open.
        assertFalse(other.isServerAvailable());
        config.shutdown();
        assertFalse(other.isOpen());
    }

    @Test
    public void withoutATlsVersionSettingTheClientReachesATls12Server() throws Exception {
        Properties props = KeyServerFixture.clientProperties(KeyServerFixture.shared());
        // With no TLS version set, the client falls back to its default.
        props.remove(KMConfig.PROP_SERVER_TLS_VERSION);
        KMConfig config = new KMConfig(props);
        assertTrue(config.newKMContext().isServerAvailable());
        config.shutdown();
    }
}
