package com.rsa.kmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.keyserver.StubKeyServer;

/**
 * Active management: a managed client polls the server's pending jobs every second and carries
 * them out (1001 clear the key cache, 1006 drop one key, 1011 re-fetch the policy, 1016 re-fetch
 * client info and stop when no longer managed). Jobs and policies go to every client of a server
 * of this class's own.
 */
public class ActiveManagementTest {

    private static final byte[] DATA = "active management".getBytes();
    private static StubKeyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = KeyServerFixture.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static KMConfig managedClient() throws Exception {
        Properties props = KeyServerFixture.clientProperties(server);
        props.setProperty(KMConfig.PROP_ENABLE_ACTIVE_MANAGEMENT, "true");
        props.setProperty(KMConfig.PROP_ACTMGMT_POLL_INTERVAL, "1 s");
        return new KMConfig(props);
    }

    /** Waits until a lookup of the key has to go to the server, i.e. a job dropped it from the cache. */
    private static void awaitDropped(KMContext ctx, KMUUID uuid) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (ctx.getKeyByUUID(uuid).getKeySource() == KMKey.KEY_SOURCE_SERVER) {
                return;
            }
            Thread.sleep(100);
        }
        fail("key " + uuid + " still served from the cache");
    }

    @Test
    public void cacheJobsDropOneKeyOrAll() throws Exception {
        KMConfig config = managedClient();
        try {
            KMContext ctx = config.newKMContext();
            KMKey aes = ctx.getKeyByKeyClassName("AES_CBC_256");
            KMKey mac = ctx.getKeyByKeyClassName("HMAC_SHA256");
            assertEquals(KMKey.KEY_SOURCE_CACHE, ctx.getKeyByUUID(aes.getUUID()).getKeySource());

            // an unknown job and a failing one are skipped; the jobs after them still run
            server.queueJob(null, 999, "");
            server.queueJob(null, 1006, "not-a-uuid");
            server.queueJob(null, 1006, aes.getUUID().toString());
            awaitDropped(ctx, aes.getUUID());
            assertEquals(KMKey.KEY_SOURCE_CACHE, ctx.getKeyByUUID(mac.getUUID()).getKeySource());

            server.queueJob(null, 1001, "");
            awaitDropped(ctx, mac.getUUID());
        } finally {
            config.shutdown();
        }
    }

    @Test
    public void policyJobInstallsTheNarrowedPolicy() throws Exception {
        server.setPolicy(null, "all", new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 });
        KMConfig config = managedClient();
        try {
            KMContext ctx = config.newKMContext();
            byte[] cipherText = ctx.encrypt("AES_CBC_256", DATA);

            server.setPolicy(null, "noencrypt", new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 });
            server.queueJob(null, 1011, "");
            for (int i = 0; i < 100; i++) {
                try {
                    ctx.encrypt("AES_CBC_256", DATA);
                    Thread.sleep(100);
                } catch (SecurityException expected) {
                    assertArrayEquals(DATA, ctx.decrypt(cipherText));
                    return;
                }
            }
            fail("encrypt still allowed after the policy job");
        } finally {
            server.setPolicy(null, "all", new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 });
            config.shutdown();
        }
    }

    @Test
    public void clientNoLongerManagedStopsPolling() throws Exception {
        KMConfig config = managedClient();
        try {
            KMContext ctx = config.newKMContext();
            KMKey aes = ctx.getKeyByKeyClassName("AES_CBC_256");

            server.setManaged(null, false);
            server.queueJob(null, 1016, "");
            Thread.sleep(3000);
            server.queueJob(null, 1011, "");
            Thread.sleep(3000);
            // not carried out: the policy that job 1016 cleared is not fetched again
            try {
                ctx.getKeyByMUID(aes.getMUID());
                fail("policy fetched again after the client stopped polling");
            } catch (SecurityException expected) {
            }
        } finally {
            server.setManaged(null, true);
            config.shutdown();
        }
    }
}
