/*
 * Puts five entries into a Store in a temporary folder: client id, client info, identity policy,
 * originator info and server public key. It persists them and reads every one back from a new
 * Store on the same path. The client.lockbox property picks between the LockBox and the plain
 * serialized file. A file written plainly must still read back when reopened twice with the
 * LockBox on. ClientID.fromStore must refuse a store that nothing was put into.
 */
package com.rsa.kmc.core.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.rsa.kmc.MUID;
import com.rsa.kmc.OriginatorInfo;
import com.rsa.kmc.core.origin.OriginatorInfoImpl;
import com.rsa.kmc.core.policy.IdentityPolicy;
import com.rsa.kmc.core.policy.Policy;

import java.io.File;
import java.math.BigInteger;
import java.util.Date;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The registration store keeps what start-up fetched: it must read every entry back after a
 * reopen, through the LockBox and through the plain serialized file.
 */
public class StoreTest {

    /**
     * A fresh empty folder for each test, so every test starts with no reg.dat.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Properties props(boolean lockBox) {
        Properties p = new Properties();
        p.setProperty("client.lockbox", String.valueOf(lockBox));
        // The admin password is present when the store is first written; the first test removes it
        // before reopening.
        p.setProperty("client.lockbox_admin_password", "admin secret");
        return p;
    }

    private static void fill(Store store) throws Exception {
        store.put(Store.CLIENT_ID, "client-42");
        store.put(Store.CLIENT_INFO, new ClientInfo("app", "127.0.1.1", "host", "3.5", Boolean.TRUE));
        store.put(Store.POLICY, new IdentityPolicy("all",
                new Policy[] {Policy.ENCRYPT, Policy.GET_KEY, Policy.VERIFY}, new byte[] {1, 2, 3}));
        byte[] origin = new byte[32];
        // The 32-byte id is zero except for its last byte, and assertReadBack builds the same id
        // to compare against.
        origin[31] = 9;
        store.put(Store.ORIGINATOR_INFO, new OriginatorInfoImpl(new MUID(origin), "app", "127.0.1.1",
                "host", "user", new Date(1234567L), "CN=ca", BigInteger.valueOf(77)));
        store.put(Store.SERVER_PUBLIC_KEY, new byte[] {5, 6});
        // Every test reopens the path only after this call.
        store.persist();
    }

    private static void assertReadBack(Store store) throws Exception {
        // The id is read through ClientID.fromStore, the same call that the last test shows
        // failing on an empty store.
        assertEquals("client-42", ClientID.fromStore(store).getID());
        ClientInfo info = (ClientInfo) store.get(Store.CLIENT_INFO);
        assertEquals("app", info.getAppName());
        assertEquals("127.0.1.1", info.getClientIP());
        assertEquals("host", info.getHostName());
        assertEquals("3.5", info.getVersion());
        assertEquals(Boolean.TRUE, info.getManaged());
        assertEquals(new IdentityPolicy("all",
                new Policy[] {Policy.ENCRYPT, Policy.GET_KEY, Policy.VERIFY}, new byte[] {1, 2, 3}),
                store.get(Store.POLICY));
        OriginatorInfo origin = (OriginatorInfo) store.get(Store.ORIGINATOR_INFO);
        byte[] id = new byte[32];
        id[31] = 9;
        assertEquals(new MUID(id), origin.getOriginId());
        // The date must come back with the same millisecond value, 1234567.
        assertEquals(1234567L, origin.getRegistrationDate().getTime());
        assertEquals(BigInteger.valueOf(77), origin.getSerialNumber());
        assertArrayEquals(new byte[] {5, 6}, (byte[]) store.get(Store.SERVER_PUBLIC_KEY));
    }

    @Test
    public void lockBoxStoreReadsEverythingBackAfterReopen() throws Exception {
        String path = new File(folder.getRoot(), "reg.dat").getPath();
        fill(new Store(path, props(true)));
        // reopened without the admin password, as a restarted client opens it
        Properties reopen = props(true);
        reopen.remove("client.lockbox_admin_password");
        assertReadBack(new Store(path, reopen));
    }

    @Test
    public void plainStoreReadsBackAndMovesIntoTheLockBox() throws Exception {
        String path = new File(folder.getRoot(), "reg.dat").getPath();
        fill(new Store(path, props(false)));
        assertReadBack(new Store(path, props(false)));
        // The first open with the LockBox on reads a plainly written file; the second checks the
        // store still reads after that first open.
        assertReadBack(new Store(path, props(true)));
        assertReadBack(new Store(path, props(true)));
    }

    @Test
    public void clientIdNeedsARegisteredStore() throws Exception {
        Store store = new Store(new File(folder.getRoot(), "reg.dat").getPath(), props(false));
        try {
            // An empty store yields a KmcStatusException from the transport package.
            ClientID.fromStore(store);
            fail("an unregistered store has no client id");
        } catch (com.rsa.kmc.transport.KmcStatusException expected) {
        }
    }
}
