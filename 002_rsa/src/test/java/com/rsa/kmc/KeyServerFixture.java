package com.rsa.kmc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import stub.keyserver.StubKeyServer;

/**
 * Starts the stand-in key server in-process on loopback and hands out client settings for it.
 */
public final class KeyServerFixture {

    private static StubKeyServer shared;

    private KeyServerFixture() {
    }

    /** One server for the whole test run, started on first use in a fresh folder under target. */
    public static synchronized StubKeyServer shared() throws Exception {
        if (shared == null) {
            shared = start();
        }
        return shared;
    }

    /** A server of the caller's own, in a fresh folder, for tests that stop or restart it. */
    public static StubKeyServer start() throws Exception {
        return StubKeyServer.start(newFolder("keyserver"), 0);
    }

    /** A new empty folder under target. */
    public static File newFolder(String prefix) {
        File dir = new File("target", prefix + "-" + System.nanoTime());
        dir.mkdirs();
        return dir;
    }

    /**
     * The server's client settings, with a registration file of the client's own, so that each
     * client registers afresh.
     */
    public static Properties clientProperties(StubKeyServer server) throws Exception {
        Properties props = new Properties();
        InputStream in = new FileInputStream(server.getClientPropertiesFile());
        try {
            props.load(in);
        } finally {
            in.close();
        }
        props.setProperty(KMConfig.PROP_CLIENT_REG_FILE_NAME,
                new File(newFolder("client"), "client.registration").getPath());
        return props;
    }
}
