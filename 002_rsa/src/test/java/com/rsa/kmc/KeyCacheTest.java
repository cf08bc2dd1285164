/*
 * Runs KMConfig in memory, no-cache and disk-and-memory cache modes against StubKeyServer
 * instances and reads KMKey.getKeySource to tell a server fetch from a cache hit. Every test
 * builds its settings through props, opens a KMContext from the config and shuts configs down in
 * finally, so a failed assertion still releases them. The stopped-server test also drives a
 * KMClient from the older client API. It persists the disk cache, reopens it with a wrong and then
 * the right password, and checks which keys survive.
 */
package com.rsa.kmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.kmclient.KMClient;
import com.rsa.kmclient.KMSException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import stub.keyserver.StubKeyServer;

/**
 * The key cache in each mode the configuration offers: what it serves, what evicts it and what
 * empties it.
 */
public class KeyCacheTest {

    /**
     * Each call reads the server's client settings with a fresh registration file from the
     * fixture, then adds the cache mode.
     */
    private static Properties props(StubKeyServer server, String mode) throws Exception {
        Properties p = KeyServerFixture.clientProperties(server);
        p.setProperty(KMConfig.PROP_CACHE_MODE, mode);
        return p;
    }

    private static int source(KMKey key) {
        return key.getKeySource();
    }

    @Test
    public void memoryCacheServesEveryIdentifierUntilPurged() throws Exception {
        KMConfig config = new KMConfig(props(KeyServerFixture.shared(), KMConfig.CACHE_MODE_MEMORY));
        try {
            KMContext ctx = config.newKMContext();
            KMKey key = ctx.getKeyByKeyClassName("AES_CBC_256");
            assertEquals(KMKey.KEY_SOURCE_SERVER, source(key));
            // A key first fetched by class name is then found in the cache under its class name,
            // id, UUID and MUID alike.
            assertEquals(KMKey.KEY_SOURCE_CACHE, source(ctx.getKeyByKeyClassName("AES_CBC_256")));
            assertEquals(KMKey.KEY_SOURCE_CACHE, source(ctx.getKeyById(key.getId())));
            assertEquals(KMKey.KEY_SOURCE_CACHE, source(ctx.getKeyByUUID(key.getUUID())));
            assertEquals(KMKey.KEY_SOURCE_CACHE, source(ctx.getKeyByMUID(key.getMUID())));
            assertArrayEquals(key.getKeyData(), ctx.getKeyById(key.getId()).getKeyData());

            // Purging by UUID or MUID drops the entry for every identifier, and the lookup that
            // follows refetches and recaches it, so each purge is tested on a key that was just
            // refetched.
            ctx.purgeKeyFromCache(key.getUUID());
            assertEquals(KMKey.KEY_SOURCE_SERVER, source(ctx.getKeyById(key.getId())));
            ctx.purgeKeyFromCacheByMUID(key.getMUID());
            assertEquals(KMKey.KEY_SOURCE_SERVER, source(ctx.getKeyByUUID(key.getUUID())));
            ctx.purgeCache();
            assertEquals(KMKey.KEY_SOURCE_SERVER, source(ctx.getKeyByMUID(key.getMUID())));
            assertEquals(KMKey.KEY_SOURCE_SERVER, source(ctx.getKeyByKeyClassName("AES_CBC_256")));
        } finally {
            config.shutdown();
        }
    }

    @Test
    public void sizeAndTimeLimitsEvict() throws Exception {
        Properties p = props(KeyServerFixture.shared(), KMConfig.CACHE_MODE_MEMORY);
        // One key at most, and a time to live that the 2100 ms sleep below must outlast.
        p.setProperty(KMConfig.PROP_CACHE_MAX_KEYS, "1");
        p.setProperty(KMConfig.PROP_CACHE_MAX_TIME_TO_LIVE, "2");
        KMConfig config = new KMConfig(p);
        try {
            KMContext ctx = config.newKMContext();
            KMKey hmac = ctx.getKeyByKeyClassName("HMAC_SHA256");
            // With room for one key, fetching AES_CBC_256 evicts the HMAC key, and refetching the
            // HMAC key in turn evicts AES_CBC_256.
            ctx.getKeyByKeyClassName("AES_CBC_256");
            assertEquals(KMKey.KEY_SOURCE_CACHE, source(ctx.getKeyByKeyClassName("AES_CBC_256")));
            assertEquals(KMKey.KEY_SOURCE_SERVER, source(ctx.getKeyById(hmac.getId())));
            assertEquals(KMKey.KEY_SOURCE_CACHE, source(ctx.getKeyById(hmac.getId())));
            assertEquals(KMKey.KEY_SOURCE_SERVER, source(ctx.getKeyByKeyClassName("AES_CBC_256")));
            assertEquals(KMKey.KEY_SOURCE_CACHE, source(ctx.getKeyByKeyClassName("AES_CBC_256")));
            Thread.sleep(2100);
            assertEquals(KMKey.KEY_SOURCE_SERVER, source(ctx.getKeyByKeyClassName("AES_CBC_256")));
        } finally {
            config.shutdown();
        }
    }

    @Test
    public void withTheServerStoppedOnlyCachedKeysAreServed() throws Exception {
        // A server of its own, since this test stops it.
        StubKeyServer server = KeyServerFixture.start();
        // Left null until built, so the finally block shuts down only what exists.
        KMConfig memory = null, none = null, disk = null;
        KMClient client = new KMClient();
        try {
            memory = new KMConfig(props(server, KMConfig.CACHE_MODE_MEMORY));
            none = new KMConfig(props(server, KMConfig.CACHE_MODE_NO_CACHE));
            Properties diskProps = props(server, KMConfig.CACHE_MODE_DISK_AND_MEMORY);
            File cacheFile = new File(KeyServerFixture.newFolder("cache"), "keys.kmc");
            diskProps.setProperty(KMConfig.PROP_CACHE_FILE, cacheFile.getPath());
            diskProps.setProperty(KMConfig.PROP_CACHE_PASSWORD, "cache secret");
            disk = new KMConfig(diskProps);
            // KMClient.initialize takes a file path, so memory-mode settings are written to a
            // properties file first.
            File clientFile = new File(KeyServerFixture.newFolder("kmclient"), "client.properties");
            OutputStream out = new FileOutputStream(clientFile);
            props(server, KMConfig.CACHE_MODE_MEMORY).store(out, null);
            out.close();
            client.initialize(clientFile.getPath());

            KMContext m = memory.newKMContext(), n = none.newKMContext(), d = disk.newKMContext();
            KMKey key = m.getKeyByKeyClassName("AES_CBC_256");
            assertEquals(KMKey.KEY_SOURCE_SERVER, source(n.getKeyByKeyClassName("AES_CBC_256")));
            assertEquals(KMKey.KEY_SOURCE_SERVER, source(n.getKeyByKeyClassName("AES_CBC_256")));
            // The disk cache gets both keys, then the HMAC key is purged by MUID; the restart
            // below must still need the server for it.
            d.getKeyByKeyClassName("AES_CBC_256");
            KMKey purged = d.getKeyByKeyClassName("HMAC_SHA256");
            d.purgeKeyFromCacheByMUID(purged.getMUID());
            // Fills the KMClient's own cache before the server goes away.
            client.getKey("AES_CBC_256", null);
            // The disk config is shut down and nulled before the file is read, and finally does
            // not shut it down a second time.
            disk.shutdown();
            disk = null;
            server.stop();
            // ISO-8859-1 maps each byte to one char, so contains is a byte-for-byte search for the
            // raw key in the cache file.
            String file = new String(Files.readAllBytes(cacheFile.toPath()), "ISO-8859-1");
            assertFalse(file.contains(new String(key.getKeyData(), "ISO-8859-1")));

            assertArrayEquals(key.getKeyData(), m.getKeyById(key.getId()).getKeyData());
            assertServerNeeded(n, key.getId());
            assertArrayEquals(key.getKeyData(), client.getKey("AES_CBC_256", null).getKeyData());
            // flushCache empties KMClient's cache, so the next getKey needs the stopped server and
            // must throw KMSException.
            client.flushCache();
            try {
                client.getKey("AES_CBC_256", null);
                fail("a flushed KMClient served a key without the server");
            } catch (KMSException expected) {
            }

            // A wrong password must refuse to open the existing cache file with a message naming
            // it.
            diskProps.setProperty(KMConfig.PROP_CACHE_PASSWORD, "wrong");
            try {
                new KMConfig(diskProps);
                fail("the cache file opened under a wrong password");
            } catch (KMException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("Invalid cache password"));
            }
            diskProps.setProperty(KMConfig.PROP_CACHE_PASSWORD, "cache secret");
            // With the right password the reopened cache serves AES_CBC_256 by class name and id
            // without the server, while the purged HMAC key still needs it.
            disk = new KMConfig(diskProps);
            d = disk.newKMContext();
            KMKey restored = d.getKeyByKeyClassName("AES_CBC_256");
            assertEquals(KMKey.KEY_SOURCE_CACHE, source(restored));
            assertArrayEquals(key.getKeyData(), restored.getKeyData());
            assertArrayEquals(key.getKeyData(), d.getKeyById(key.getId()).getKeyData());
            assertServerNeeded(d, purged.getId());
        } finally {
            client.shutdown();
            if (memory != null) memory.shutdown();
            if (none != null) none.shutdown();
            if (disk != null) disk.shutdown();
            server.stop();
        }
    }

    /**
     * The server is stopped when this runs, so a key the context has not cached must fail with
     * KMException.
     */
    private static void assertServerNeeded(KMContext ctx, int id) {
        try {
            ctx.getKeyById(id);
            fail("key " + id + " served without the server");
        } catch (KMException expected) {
        }
    }
}
