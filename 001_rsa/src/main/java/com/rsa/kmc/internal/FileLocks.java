/*
 * Gives process-wide exclusive use of File values: lock waits on the class monitor until no other
 * caller holds the same File, and unlock releases it and wakes all waiters to check again. Files
 * are compared with File.equals.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class FileLocks {

    private static Set lockedFiles = new HashSet();

    /**
     * A thread that calls lock twice on the same File without unlocking waits until another thread
     * unlocks it.
     */
    public static synchronized void lock(final File file) throws KMException {
        try {
            while (lockedFiles.contains(file)) {
                FileLocks.class.wait();
            }

            lockedFiles.add(file);
        } catch (final InterruptedException e) {
            throw new KMException("Thread interrupted", e);
        }
    }

    public static synchronized boolean isLocked(final File file) {
        return lockedFiles.contains(file);
    }

    public static synchronized void unlock(final File file) {
        lockedFiles.remove(file);
        FileLocks.class.notifyAll();
    }
}
