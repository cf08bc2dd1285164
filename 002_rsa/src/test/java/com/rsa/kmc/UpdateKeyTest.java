/*
 * Creates a pre-activated AES_CBC_256 key and edits its aliases, attributes and state on the local
 * object. It sends all the edits with one ctx.updateKey and checks them on a copy fetched after
 * purgeCache. It then checks that an alias held by this key is refused for a second key. Finally
 * it takes the key through process-only, deactivated and destroyed, and checks that a deactivated
 * key refuses ACTIVATE.
 */
package com.rsa.kmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Update a key's aliases, attributes and state; the change is seen on a fresh lookup.
 */
public class UpdateKeyTest extends ConnectedTest {

    /** The key as the server now holds it. */
    private static KMKey fresh(KMKey key) throws Exception {
        ctx.purgeCache();
        return ctx.getKeyByUUID(key.getUUID());
    }

    @Test
    public void updatesAliasesAttributesAndState() throws Exception {
        // The nanoTime suffix gives this run its own alias names, since an alias already held by a
        // key is refused for another.
        long n = System.nanoTime();
        KeyAlias old = new KeyAlias(("old-" + n).getBytes());
        KeyAlias added = new KeyAlias(("new-" + n).getBytes());
        KMKey key = ctx.createKey(new KMKeySpec(new KeyAlias[] { old }, "AES_CBC_256",
                new Attribute[] { new Attribute("gone", "x"), new Attribute("kept", "1") },
                new KeyState(State.PRE_ACTIVATED, SubState.NOT_APPLICABLE)));

        key.deleteKeyAlias(old);
        key.addKeyAlias(added);
        key.deleteAttribute("gone");
        key.modifyAttribute(new Attribute("kept", "2"));
        key.addAttribute(new Attribute("extra", new byte[] { 9 }, true));
        // ACTIVATE from PRE_ACTIVATED must yield ACTIVATED with PROTECT_AND_PROCESS, keeping "go"
        // as the state's comment.
        key.changeState(StateAction.ACTIVATE, "go");
        ctx.updateKey(key);

        KMKey now = fresh(key);
        assertEquals(Arrays.asList(new KeyAlias[] { added }), Arrays.asList(now.getKeyAliases()));
        assertEquals(new HashSet(Arrays.asList(new Attribute[] { new Attribute("kept", "2"),
                new Attribute("extra", new byte[] { 9 }, true) })), new HashSet(Arrays.asList(now.getAttributes())));
        // stateOf leaves the comment out, so this compares only state and sub-state; the next line
        // checks the comment on its own.
        assertEquals(new KeyState(State.ACTIVATED, SubState.PROTECT_AND_PROCESS), stateOf(now));
        assertEquals("go", now.getKeyState().getComment());
        assertEquals(now.getMUID(), ctx.getKeyByAlias(added).getMUID());
        try {
            // The cache is purged again just before the old alias is looked up.
            ctx.purgeCache();
            ctx.getKeyByAlias(old);
            fail("the removed alias still finds the key");
        } catch (KMException expected) {
        }

        KMKey other = ctx.createKey(new KMKeySpec(new KeyAlias[0], "AES_CBC_256", new Attribute[0],
                new KeyState(State.ACTIVATED, SubState.PROTECT_AND_PROCESS)));
        other.addKeyAlias(added);
        try {
            // The refusal comes from updateKey as a FailException, not from addKeyAlias.
            ctx.updateKey(other);
            fail("an alias held by another key was given to a second one");
        } catch (FailException expected) {
        }

        // Two actions are applied before one update; together they must give DEACTIVATED with
        // PROCESS_ONLY.
        now.changeState(StateAction.SET_PROCESS_ONLY);
        now.changeState(StateAction.DEACTIVATE);
        ctx.updateKey(now);
        now = fresh(key);
        assertEquals(new KeyState(State.DEACTIVATED, SubState.PROCESS_ONLY), stateOf(now));

        try {
            // This refusal is raised locally by changeState as IllegalArgumentException, before
            // any update is sent.
            now.changeState(StateAction.ACTIVATE);
            fail("a deactivated key was activated again");
        } catch (IllegalArgumentException expected) {
        }
        now.changeState(StateAction.DESTROY);
        ctx.updateKey(now);
        now = fresh(key);
        assertEquals(State.DESTROYED, now.getKeyState().getState());
        // Once destroyed, the fresh copy reports an empty key digest.
        assertEquals(0, now.getKeyDigest().length);
    }

    /**
     * Copies only state and sub-state, with no comment, so equality ignores comments.
     */
    private static KeyState stateOf(KMKey key) {
        return new KeyState(key.getKeyState().getState(), key.getKeyState().getSubState());
    }
}
