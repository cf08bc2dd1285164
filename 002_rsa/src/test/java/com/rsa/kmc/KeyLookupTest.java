/*
 * Creates an AES_CBC_256 key under a fresh alias through a separate config, then looks it up
 * through a second config whose cache starts without it. The first lookup by alias must come from
 * the server with the created key's identifiers, algorithm, state, aliases, bytes, digest and
 * dates. Lookups after it by id, UUID, MUID and alias must come from the cache. Purges force a
 * server fetch again, and an unknown alias throws.
 */
package com.rsa.kmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.util.Date;

import org.junit.Test;

/**
 * Keys looked up by id, UUID, MUID, key class name and alias come from the server first and then
 * from the cache, carrying what the server holds.
 */
public class KeyLookupTest {

    /**
     * One year in milliseconds, 31,536,000,000; the 365L makes the product long, since it exceeds
     * the int range.
     */
    private static final long YEAR = 365L * 24 * 3600 * 1000;

    @Test
    public void keysComeFromTheServerThenFromTheCache() throws Exception {
        // nanoTime keeps the alias unique on the shared server across tests and runs.
        KeyAlias alias = new KeyAlias(("lookup-" + System.nanoTime()).getBytes("US-ASCII"));
        KMConfig creator = new KMConfig(KeyServerFixture.clientProperties(KeyServerFixture.shared()));
        KMKey created = creator.newKMContext().createKey(new KMKeySpec(new KeyAlias[] {alias}, "AES_CBC_256",
                new Attribute[0], new KeyState(State.ACTIVATED, SubState.PROTECT_AND_PROCESS)));
        byte[] data = created.getKeyData();
        // The creator is shut down so its cache plays no part; the config below must fetch the key
        // from the server.
        creator.shutdown();

        KMConfig config = new KMConfig(KeyServerFixture.clientProperties(KeyServerFixture.shared()));
        KMContext context = config.newKMContext();
        KMKey key = context.getKeyByAlias(alias);
        assertEquals(KMKey.KEY_SOURCE_SERVER, key.getKeySource());
        assertEquals(created.getId(), key.getId());
        assertEquals(created.getUUID(), key.getUUID());
        assertEquals(created.getMUID(), key.getMUID());
        assertEquals("AES_CBC_256", key.getKeyClassName());
        assertEquals("AES", key.getAlgorithm().getName());
        assertEquals("CBC", key.getAlgorithm().getMode());
        assertEquals(256, key.getAlgorithm().getKeySize());
        assertEquals(KMKey.SYMMETRIC_KEY_TYPE, key.getKeyType());
        assertTrue(key.isExportable());
        assertEquals(new KeyState(State.ACTIVATED, SubState.PROTECT_AND_PROCESS), key.getKeyState());
        assertArrayEquals(new KeyAlias[] {alias}, key.getKeyAliases());
        // 32 bytes, the 256 bits of the key class.
        assertEquals(32, data.length);
        assertArrayEquals(data, key.getKeyData());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), key.getKeyDigest());
        assertFalse(key.getActivationDate().after(new Date()));
        // The deactivation date must lie exactly one year after activation.
        assertEquals(YEAR, key.getDeactivationDate().getTime() - key.getActivationDate().getTime());

        KMKey[] cached = {context.getKeyById(key.getId()), context.getKeyByUUID(key.getUUID()),
                context.getKeyByMUID(key.getMUID()), context.getKeyByAlias(alias)};
        for (int i = 0; i < cached.length; i++) {
            assertEquals("lookup " + i, KMKey.KEY_SOURCE_CACHE, cached[i].getKeySource());
            assertEquals(key.getMUID(), cached[i].getMUID());
            assertArrayEquals(data, cached[i].getKeyData());
        }
        // the newest activated key of its class
        KMKey byClass = context.getKeyByKeyClassName("AES_CBC_256");
        // Though cached under its other identifiers, the key is fetched from the server on the
        // first class-name lookup and must be the key just created; the second class-name lookup
        // hits the cache.
        assertEquals(KMKey.KEY_SOURCE_SERVER, byClass.getKeySource());
        assertEquals(key.getMUID(), byClass.getMUID());
        assertEquals(KMKey.KEY_SOURCE_CACHE, context.getKeyByKeyClassName("AES_CBC_256").getKeySource());

        // Purging by UUID forces the id lookup back to the server; purgeCache does the same for
        // MUID.
        context.purgeKeyFromCache(key.getUUID());
        assertEquals(KMKey.KEY_SOURCE_SERVER, context.getKeyById(key.getId()).getKeySource());
        context.purgeCache();
        assertEquals(KMKey.KEY_SOURCE_SERVER, context.getKeyByMUID(key.getMUID()).getKeySource());
        try {
            context.getKeyByAlias(new KeyAlias("no such alias".getBytes("US-ASCII")));
            fail("an alias the server does not know");
        } catch (KMException expected) {
        }
        config.shutdown();
    }
}
