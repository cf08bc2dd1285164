/*
 * Contract for a store of managed keys. Keys can be looked up by MUID, UUID, index, alias or name,
 * removed one at a time or all at once, counted against a capacity, and the store can be closed.
 * Every member is package-private, so only classes in this package can implement or call them.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.MUID;

public abstract class KeyRepository {
    abstract ManagedKey findByMuid(MUID muid);

    abstract ManagedKey findByUuid(KMUUID uuid);

    abstract ManagedKey findByIndex(int index);

    abstract ManagedKey findByAlias(KeyAlias alias);

    abstract ManagedKey findByName(String name);

    abstract void store(ManagedKey mk);

    abstract void remove(ManagedKey mk);

    abstract void removeByMuid(MUID uuid);

    abstract void removeByUuid(KMUUID uuid);
    
    abstract void removeByName(String uuid);
    
    abstract void clear();

    abstract int size();

    abstract int capacity();
    
    abstract void close() throws KMException;
}
