package com.rsa.kmc;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * A client of the shared stand-in key server with one context, connected once for the test
 * class. Subclasses that set up more name their own @BeforeClass method differently.
 */
public abstract class ConnectedTest {

    protected static KMConfig config;
    protected static KMContext ctx;

    @BeforeClass
    public static void connect() throws Exception {
        config = new KMConfig(KeyServerFixture.clientProperties(KeyServerFixture.shared()));
        ctx = config.newKMContext();
    }

    @AfterClass
    public static void disconnect() throws Exception {
        config.shutdown();
    }
}
