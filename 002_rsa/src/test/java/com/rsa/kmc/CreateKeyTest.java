/*
 * Creates keys from each form of KMKeySpec and reads them back. The forms are: a given state, a
 * later start date, the caller's symmetric key data, and the caller's RSA key pair. assertFound
 * purges the cache before each lookup, so the alias and UUID lookups both come from the server and
 * must name the created key's MUID. A second test feeds six faulty specs to the constructor and
 * expects IllegalArgumentException for each.
 */
package com.rsa.kmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;

/**
 * Create keys from a KMKeySpec (with a state, a start date, the caller's own key data) and
 * find them again by alias and UUID.
 */
public class CreateKeyTest extends ConnectedTest {

    /**
     * The nanoTime suffix keeps aliases unique across runs on the shared server.
     */
    private static KeyAlias alias(String name) {
        return new KeyAlias((name + System.nanoTime()).getBytes());
    }

    /** Looks the key up afresh from the server, by alias and by UUID. */
    private static KMKey assertFound(KMKey created, KeyAlias alias) throws Exception {
        // The purge before each lookup stops the UUID lookup from being served by what the alias
        // lookup cached.
        ctx.purgeCache();
        KMKey byAlias = ctx.getKeyByAlias(alias);
        ctx.purgeCache();
        KMKey byUuid = ctx.getKeyByUUID(created.getUUID());
        assertEquals(created.getMUID(), byAlias.getMUID());
        assertEquals(created.getMUID(), byUuid.getMUID());
        assertEquals(KMKey.KEY_SOURCE_SERVER, byAlias.getKeySource());
        assertEquals(KMKey.KEY_SOURCE_SERVER, byUuid.getKeySource());
        return byAlias;
    }

    @Test
    public void createsKeysAndFindsThemByAliasAndUuid() throws Exception {
        KeyAlias a1 = alias("state-");
        Attribute[] attrs = { new Attribute("owner", "tests"), new Attribute("blob", new byte[] { 1, 2 }, true) };
        KMKey byState = ctx.createKey(new KMKeySpec(new KeyAlias[] { a1 }, "AES_CBC_256", attrs,
                new KeyState(State.ACTIVATED, SubState.PROTECT_AND_PROCESS)));
        assertEquals(State.ACTIVATED, byState.getKeyState().getState());
        assertEquals(SubState.PROTECT_AND_PROCESS, byState.getKeyState().getSubState());
        KMKey found = assertFound(byState, a1);
        // The key comes back with exactly the one alias it was created with.
        assertEquals(Arrays.asList(new KeyAlias[] { a1 }), Arrays.asList(found.getKeyAliases()));
        // Comparing as sets ignores attribute order. This relies on Attribute's equals and
        // hashCode.
        assertEquals(new HashSet(Arrays.asList(attrs)), new HashSet(Arrays.asList(found.getAttributes())));

        KeyAlias a2 = alias("date-");
        // A start date one hour ahead leaves the key PRE_ACTIVATED.
        Date later = new Date(System.currentTimeMillis() + 3600000L);
        KMKey byDate = ctx.createKey(new KMKeySpec(new KeyAlias[] { a2 }, "AES_CBC_256", new Attribute[0], later));
        assertEquals(State.PRE_ACTIVATED, byDate.getKeyState().getState());
        assertEquals(later, byDate.getActivationDate());
        assertFound(byDate, a2);

        KeyAlias a3 = alias("put-");
        // 32 random bytes make 256 bits, the size an AES_CBC_256 key needs. The server must keep
        // them unchanged.
        byte[] data = new byte[32];
        new java.security.SecureRandom().nextBytes(data);
        KMKey put = ctx.createKey(new KMKeySpec(new KeyAlias[] { a3 }, "AES_CBC_256", new Attribute[0], data,
                new KeyState(State.ACTIVATED, SubState.PROTECT_AND_PROCESS)));
        assertArrayEquals(data, put.getKeyData());
        assertArrayEquals(data, assertFound(put, a3).getKeyData());

        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair pair = g.generateKeyPair();
        KeyAlias a4 = alias("pair-");
        // The private key goes in as PKCS#8 and the public key as X.509. The public half must
        // survive the round trip.
        KMKey putPair = ctx.createKey(new KMKeySpec(new KeyAlias[] { a4 }, "RSA_2048", new Attribute[0],
                pair.getPrivate().getEncoded(), later, pair.getPublic().getEncoded(), null));
        assertEquals(KMKey.ASYMMETRIC_KEY_TYPE, putPair.getKeyType());
        assertArrayEquals(pair.getPublic().getEncoded(), assertFound(putPair, a4).getPublicKeyData());
    }

    @Test
    public void specRefusesMissingParts() {
        KeyState active = new KeyState(State.ACTIVATED, SubState.PROTECT_AND_PROCESS);
        // Each row lacks or spoils exactly one part. The rows are: a null class name, an empty
        // class name, a null alias, a null attribute, a null state, and a DEACTIVATED state.
        Object[][] bad = {
                { new KeyAlias[0], null, new Attribute[0], active },
                { new KeyAlias[0], "", new Attribute[0], active },
                { new KeyAlias[] { null }, "AES_CBC_256", new Attribute[0], active },
                { new KeyAlias[0], "AES_CBC_256", new Attribute[] { null }, active },
                { new KeyAlias[0], "AES_CBC_256", new Attribute[0], null },
                { new KeyAlias[0], "AES_CBC_256", new Attribute[0], new KeyState(State.DEACTIVATED, SubState.PROCESS_ONLY) } };
        for (int i = 0; i < bad.length; i++) {
            try {
                new KMKeySpec((KeyAlias[]) bad[i][0], (String) bad[i][1], (Attribute[]) bad[i][2], (KeyState) bad[i][3]);
                // The row index names the spec that got through.
                fail("spec " + i + " accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
