/*
 * Comparator for CachedKey objects that puts the most recently accessed first: a larger
 * getLastAccess value sorts earlier, and equal times compare as 0. INSTANCE is the only instance.
 */
package com.rsa.kmc.internal;

import java.util.Comparator;

public final class KeyOrdering implements Comparator {
    public static final KeyOrdering INSTANCE = new KeyOrdering();

    private KeyOrdering() {
        super();
    }

    public int compare(Object leftObj, Object rightObj) {
        CachedKey left = (CachedKey) leftObj;
        CachedKey right = (CachedKey) rightObj;
        int result = 0;

        if (left.getLastAccess() > right.getLastAccess())
            result = -1;
        else if (left.getLastAccess() < right.getLastAccess())
            result = 1;

        return result;
    }
}
