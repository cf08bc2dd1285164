package com.rsa.kmc.internal;

import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Key Cache. This cache manages a set of Keys and can respond to
 * UUID, 32-bit id, and Alias based lookups. In addition, it supports lookup
 * by a key's class name, and allows all keys of a given class to be purged.
 * 
 *
 */
class ObservedKeyCache extends KeyCache {
    /* A mapping from key UUID to key */
    private final Map keysByUuid;

    /* A mapping from key class to key */
    private final Map keysByClass; 

    /* A mapping from 32-bit key id to key UUID */
    private final Map uuidById = new HashMap(); 
    
    /* A mapping from key alias to key UUID */
    private final Map uuidByAlias = new HashMap(); 
    
    /* A multi-mapping from key class to key UUID */
    private final Map uuidsByClass = new HashMap(); 


    /**
     * Constructs a new key cache for the versioning library.
     * @param config the configuration of the version cache
     */
    ObservedKeyCache(KeyCacheConfig config) {
	// Both maps are capped at the same getMaxKeys. Each listener gets this cache before
	// construction finishes, so it can call back in for eviction or wiping.
	keysByUuid = new KeyLruCache(config.getMaxKeys(), new CacheEvictionListener(this));
	keysByClass = new KeyLruCache(config.getMaxKeys(), new SensitiveDataClearer(this));
    }

    /**
     * Evicts a key from the cache.  Its sensitive data is cleared and
     * any other references to it are removed.  Eviction is done proactively
     * when the cache is full.  It is also done in response to keyChanged
     * events.
     * @param key the key to evict
     */
    private void evictKey(CachedKey key) {
	// evictKey never touches keysByUuid. addKey and removeKeyByUuid have already replaced or
	// removed the entry by the time they call it. Integer keys compare by value, so a new box
	// finds the stored entry.
	Integer id = new Integer(key.getId());
	if(key.getUUID().equals(uuidById.get(id))) {
	    uuidById.remove(id);
	}
	
	KeyAlias[] aliases = key.getKeyAliases();
	// Removes each alias only while it still maps to this key's UUID.
	for(int i = 0; i < aliases.length; i++) {
	    if(key.getUUID().equals(uuidByAlias.get(aliases[i]))) {
		uuidByAlias.remove(aliases[i]);
	    }
	}

	removeFromClass(key.getKeyClassName(), key.getUUID());
	key.clearSensitiveData();
    }
    
    /**
     * Provides thread-safe access to an encryption key using the KMUUID.
     * 
     * @param uuid
     *        The KMUUID used to reference the key.
     * @return Key The KMKey that is referenced by the KMUUID.
     *         Returns null if no key was found.
     */
    synchronized CachedKey getKeyByUuid(KMUUID uuid) {
        return lookupKey(uuid); 
    }   

    /**
     * Provides thread-safe access to an encryption key using the 32-bit id.
     * 
     * @param id
     *        The 32-bit Id used to reference the key.
     * @return Key The KMKey that is referenced by the 32-bit id.
     *         Returns null if no key was found.
     */
    synchronized CachedKey getKeyById(int id) {
        // An unknown id gives a null UUID, which lookupKey turns into a null result.
        return lookupKey((KMUUID) uuidById.get(new Integer(id))); 
    } 

    /**
     * Provides thread-safe access to an encryption key using one of the key's aliases.
     * 
     * @param alias The alias of the key for which we are looking.
     * @return Key The KMKey that is referenced by the key alias.
     *         Returns null if no key was found.
     */
    synchronized CachedKey getKeyByAlias(KeyAlias alias) {
        return lookupKey((KMUUID) uuidByAlias.get(alias)); 
    } 

    /**
     * Lookup and clone a the key with a given UUID.  Touches 
     * the key in the LRU cache.
     * @param uuid the key's UUID
     * @return the cached key (or null if the key was not found)
     */
    private CachedKey lookupKey(KMUUID uuid) {
	// A null UUID comes from an id or alias that is not indexed.
	if(uuid == null) {
	    return null;
	}

	CachedKey key = (CachedKey) keysByUuid.get(uuid);

	if(key == null) {
	    return null;
	}

	// touch is called on the cached instance. The caller receives the result of clone.
	key.touch();
	return (CachedKey) key.clone();
    }
    
    /**
     * Provides thread-safe access to a KMKey using the key's class.
     * 
     * @param keyClass
     *        The class of keys to find.
     * @return Key The CachedKey that is referenced by the key class.
     *         Returns null if no key was found.
     */
    synchronized CachedKey getKeyByClass(String keyClass) {
        // Entries in keysByClass are put only by removeKey, not by addKey.
        CachedKey result = (CachedKey) keysByClass.get(keyClass); 
        if(result == null) {
            return null;
        }
        return (CachedKey) result.clone();
    }   

    /**
     * Provides thread-safe access to the cache by adding a KMKey to the cache.
     * 
     * @param key
     *        The KMKey to add to the cache.
     */
    synchronized void addKey(CachedKey key) {
        KMUUID uuid = key.getUUID();
        String keyClass = key.getKeyClassName();

        // Re-adding a UUID must keep the same 32-bit id and class name; otherwise an Error is
        // thrown.
        CachedKey oldKey = (CachedKey) keysByUuid.put(uuid, key);
	if(oldKey != null) { 
	    if (key.getId() != oldKey.getId()) {
		throw new Error("32 bit Id has changed for key: " + key);
	    }
	    
	    if (!keyClass.equals(oldKey.getKeyClassName())) {
		throw new Error("Key class has changed for key: " + key);
	    }

	    // The old key is evicted before the new index entries are put. Shared id and aliases are
	    // removed and then restored. Reversing the order would delete the new key's mappings.
	    evictKey(oldKey);
	}
        
	// A later key with the same 32-bit id takes over this mapping.
	uuidById.put(new Integer(key.getId()), uuid); 

	KeyAlias[] aliases = key.getKeyAliases();
	for(int i = 0; i < aliases.length; i++) {
	    uuidByAlias.put(aliases[i], uuid);
	}
        
        addToClass(keyClass, uuid);
    }   
 
    /**
     * Stores the key as the cached key for its key class, replacing
     * any key previously stored for that class.
     * @param key The KMKey to store under its key class.
     */
    synchronized void removeKey(CachedKey key) 
    { 
        keysByClass.put(key.getKeyClassName(), key);
    }   

    /**
     * Provides thread-safe access to the cache by removing a KMKey from the 
     * cache using a KMUUID.
     * 
     * @param uuid
     *        The KMUUID to remove from the cache.
     */
    synchronized void removeKeyByUuid(KMUUID uuid) { 
	// An unknown UUID is a no-op.
	CachedKey key = (CachedKey) keysByUuid.remove(uuid);

	if(key == null) {
	    return;
	}

        evictKey(key);
    }   

    /**
     * Provides thread-safe access to the cache by removing a KMKey from the
     * cache by using key class.
     *
     * @param keyClass
     *        The class of keys to remove.
     */
    synchronized void removeKeyByClass(String keyClass) 
    {
	// The set is detached before iterating. removeKeyByUuid then reaches removeFromClass, finds no
	// set, and cannot modify the one being iterated, which would otherwise fail with
	// ConcurrentModificationException.
	Set uuids = (Set) uuidsByClass.remove(keyClass);

	if(uuids != null) {
	    for(Iterator it = uuids.iterator(); it.hasNext(); ) {
		removeKeyByUuid((KMUUID) it.next());
	    }
	}
	
        // Also drops the key that removeKey stored for this class.
        keysByClass.remove(keyClass); 
    }   
    
    /**
     * This method clears all the data in the key cache.
     */
    synchronized void clear()
    { 
        // Keys are wiped while still reachable; clearing the maps first would leave nothing to
        // wipe.
        wipeKeys(keysByUuid);
        wipeKeys(keysByClass);
        
        keysByUuid.clear();
        keysByClass.clear();
        uuidById.clear();
	uuidByAlias.clear();
	uuidsByClass.clear();
    }
    
    /**
     * Wipes the keys in the specified map
     * @param map map of keys to wipe.
     */
    private void wipeKeys(Map map) 
    {
        for(Iterator e = map.values().iterator(); e.hasNext(); ) {
	    ((CachedKey)e.next()).clearSensitiveData();
	}
    }
    
	
    /**
     * Get the current size of the keys cache.
     * @return size of KeyCache
     */
    synchronized int getSize() 
    { 
        // Counts keys indexed by UUID. getCapacity counts the per-class entries instead.
        return keysByUuid.size(); 
    }
    
    /**
     * Gets the number of keys cached by key class.
     * @return the number of keys cached by key class
     */
    synchronized int getCapacity()
    {
        return keysByClass.size();
    }
       
    
    /**
     * Takes a snap shot of the cache.
     * @return the keys cached by UUID and the keys cached by key class.
     */
    synchronized CachedKey[][] snapshot() {
        // Both rows are replaced by the toArray results, so each row ends up with its own map's
        // length.
        CachedKey[][] keys = new CachedKey[2][keysByUuid.size()];
	keys[0] = (CachedKey[]) keysByUuid.values().
	    toArray(new CachedKey[keysByUuid.size()]);
        keys[1] = (CachedKey[]) keysByClass.values().
	    toArray(new CachedKey[keysByClass.size()]);
        return keys;
    }

    /**
     * @NoLock
     */
    void load() { 
        // Not synchronized itself; clear takes the lock.
        clear(); 
    }


    /**
     * Adds a new mapping from key class to key UUID.
     * @param keyClass the key's class name
     * @param uuid the key's UUID
     */
    private void addToClass(String keyClass, KMUUID uuid) {
	// The per-class set is created on the first key of that class.
	Set uuids = (Set) uuidsByClass.get(keyClass);

	if(uuids == null) {
	    uuids = new HashSet();
	    uuidsByClass.put(keyClass, uuids);
	}

	uuids.add(uuid);
    }
    
    /**
     * Removes a mapping from key class to key UUID.  Used when
     * the key is removed.
     * @param keyClass the key's class name
     * @param uuid the key's UUID
     */
    private void removeFromClass(String keyClass, KMUUID uuid) {
	Set uuids = (Set) uuidsByClass.get(keyClass);

	// An emptied set stays in uuidsByClass.
	if(uuids != null) {
	    uuids.remove(uuid);
	}
    }

    
    /**
     * Lists the cached UUIDs and key classes.
     */
    public synchronized String toString() {
        // Lists only UUIDs and class names, never key material.
        StringBuffer rslt = new StringBuffer();
        Iterator it;
            
        rslt.append("{ Keys {{\n");
        for(it = keysByUuid.keySet().iterator(); it.hasNext(); ) {
            rslt.append(((KMUUID)it.next()).toString());
            rslt.append('\n');
        }
        rslt.append("}}\n");
            
        rslt.append("  KeyClasses {{\n");
        for(it = keysByClass.keySet().iterator(); it.hasNext(); ) {
            rslt.append((String)it.next());
            rslt.append('\n');
        }
        rslt.append("}}}");

        return rslt.toString();
    }

    /**
     * Evicts a key from a cache.  This can be called by the CacheEvictionListener
     * to evict a key from the cache when keyChanged events occur.
     * @param cache the cache
     * @param key the key to evict
     */
    static void evict(ObservedKeyCache cache, CachedKey key) {
	// Gives CacheEvictionListener access to the private evictKey.
	cache.evictKey(key);
    }
}
