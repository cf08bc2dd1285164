package com.rsa.kmc.transport;

import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.MUID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A cache of managed keys. The underlying implementation is 2 maps.</p>
 * The first map indexed by {@link MUID} the unique identifier for the managed key
 * stores the entire set of managed keys with eviction. The second map is indexed
 * by the <code>class name</code> of the managed key. Evicted keys have their
 * sensitive data cleared.
 *
 * <p>Access to this cache is synchronized.</p>
 */
class KeyCache extends KeyRepository {
  /**
   * Every stored key, keyed by MUID; the id, UUID and alias indexes below hold MUIDs that resolve
   * through this map.
   */
  private final Map byMUID;
  /**
   * Holds only the keys passed to remove(), one per class name.
   */
  private final Map byClassName;

  private final Map muidById = new HashMap();

  private final Map muidByUUID = new HashMap();

  private final Map muidByAlias = new HashMap();

  /**
   * Class name to the Set of MUIDs stored under it; removeByName uses it to reach every key of a
   * class.
   */
  private final Map muidsByClassName = new HashMap();

  KeyCache(ClientSettings settings) {
    // all keys & timeout eviction
    byMUID = new LruCache(settings.getCacheMaxKeys(), new KeyEvictor(this));

    // store by class name wth LRU eviction
    byClassName = new LruCache(settings.getCacheMaxKeys(), new SensitiveDataEraser(this));
  }

  /**
   * Called when the key leaves byMUID: removed, replaced or evicted by size. It drops the key's
   * index entries, then clears its sensitive data once every identifier has been read.
   */
  void evict(ManagedKey key) {


    muidById.remove(Integer.valueOf(key.getId()));

    muidByUUID.remove(key.getUUID());

    KeyAlias[] k = key.getKeyAliases();
    for (int i=0; i<k.length; i++)
      muidByAlias.remove(k[i]);

    // The MUID leaves the class set, but the set stays in the map even when it becomes empty.
    unindexClass(key.getKeyClassName(), key.getMUID());
    byClassName.remove(key.getKeyClassName());

    key.clearSensitiveData();
  }

  @Override
  synchronized ManagedKey findByMuid(MUID id) {
    return cloneByMUID(id);
  }

  @Override
  synchronized ManagedKey findByUuid(KMUUID uuid) {
    return cloneByMUID((MUID) muidByUUID.get(uuid));
  }

  @Override
  synchronized ManagedKey findByIndex(int i) {
    return cloneByMUID((MUID) muidById.get(Integer.valueOf(i)));
  }

  @Override
  synchronized ManagedKey findByAlias(KeyAlias alias) {
    return cloneByMUID((MUID) muidByAlias.get(alias));
  }

  /**
   * Returns null for a null MUID or a key no longer in byMUID. Callers get k.clone(), not the
   * cached instance.
   */
  private ManagedKey cloneByMUID(MUID muid) {
    if (muid == null)
      return null;

    ManagedKey k = (ManagedKey) byMUID.get(muid);

    if (k == null)
      return null;

    // touch the key & return a clone
    k.touch();
    return (ManagedKey) k.clone();
  }

  @Override
  synchronized ManagedKey findByName(String key) {
    // Unlike the MUID lookups, this path does not touch the key.
    ManagedKey k = (ManagedKey) byClassName.get(key);

    if (k == null)
      return null;

    return (ManagedKey) k.clone();
  }

  /**
   * Store the managed key inlcuding the critical information.
   * Aggressive error checking on replacement to make sure nothing
   * breaks.
   */
  @Override
  synchronized void store(ManagedKey k) {
    MUID id = k.getMUID();
    String className = k.getKeyClassName();

    // put returns the replaced key, which the checks below compare against. When a check throws,
    // the new key is already in byMUID.
    ManagedKey old = (ManagedKey) byMUID.put(id, k);

    // A replacement must keep its id, UUID and class name; only aliases may differ. evict(old)
    // must run before the new key is indexed: id and UUID are equal, so evicting afterwards would
    // delete the new entries.
    if (old != null) {
      // check that the invariants about key replacement are met....

      if (k.getId() != old.getId()) {
        throw new Error("32 bit Id has changed for key: " + k);
      }
      if (!(k.getUUID().equals(old.getUUID()))) {
        throw new Error("UUID has changed for key: " + k);
      }


      if (!className.equals(old.getKeyClassName())) {
        throw new Error("Key class has changed for key: " + k);
      }

      // clear all critical data of the replaced key
      evict(old);
    }

    // index the key by id, UUID, aliases and class name
    muidById.put(k.getId(), id);
    muidByUUID.put(k.getUUID(), id);

    KeyAlias[] alias = k.getKeyAliases();
    for (int i=0; i<alias.length; i++)
      muidByAlias.put(alias[i], id);

    indexClass(className, id);
  }

  @Override
  synchronized void remove(ManagedKey k) {
    // caches the key under its class name
    byClassName.put(k.getKeyClassName(), k);
  }

  /**
   * Remove the key stored under this UUID.
   */
  @Override
  synchronized void removeByUuid(KMUUID uuid) {
    removeByMuid((MUID) muidByUUID.get(uuid));
  }

  @Override
  synchronized void removeByMuid(MUID muid) {
    ManagedKey toRemove = (ManagedKey) byMUID.remove(muid);

    if (toRemove != null) {
      evict(toRemove);
    }
  }

  /**
   * Remove the cached key - the name should be as exact as
   * possible. The aggressive clean up will clean up all the
   * objects that have been stored under the cleaned name.
   */
  @Override
  synchronized void removeByName(String key) {
    // remove all keys stored under this name
    Set set = (Set) muidsByClassName.remove(key);
    // The set was detached from muidsByClassName first, so the unindexClass call inside evict
    // finds nothing to change. Iterating the set is therefore not disturbed.
    if (set != null) {
      Iterator iter = set.iterator();
      while (iter.hasNext()) {
        MUID muid = (MUID) iter.next();
        removeByMuid(muid);
      }
    }

    // Also drops any key cached under this name by remove().
    byClassName.remove(key);
  }

  /*
   * Clear everything.
   */
  @Override
  synchronized void clear() {

    // clear some keys before clearing the store !
    clearSensitive(byMUID);
    // Sensitive data is cleared while the maps still reference every key; once they are emptied
    // the keys can no longer be reached.
    clearSensitive(byClassName);

    byMUID.clear();
    byClassName.clear();

    muidById.clear();
    muidByUUID.clear();
    muidByAlias.clear();
    muidsByClassName.clear();
  }

  private void clearSensitive(Map sensitive) {
    Iterator iter = sensitive.values().iterator();
    while (iter.hasNext()) {
      ManagedKey key = (ManagedKey) iter.next();
      key.clearSensitiveData();
    }
  }

  /**
   * Number of cached objects.
   */
  @Override
  synchronized int size() {
    return byMUID.size();
  }

  /**
   * Number of keys cached by class name.
   */
  @Override
  synchronized int capacity() {
    return byClassName.size();
  }

  /**
   * Get 2 snapshots of data structures - returns an array of 2 arrays these
   * arrays are not aligned.
   */
  synchronized ManagedKey[][] snapshot() {
    // The two arrays differ in length: result[0] holds all keys, result[1] only the class-name
    // entries. toArray replaces the preallocated inner arrays.
    ManagedKey[][] result = new ManagedKey[2][this.byMUID.size()];

    result[0] = (ManagedKey[]) byMUID.values().toArray(new ManagedKey[this.byMUID.size()]);
    result[1] = (ManagedKey[]) byClassName.values().toArray(new ManagedKey[this.byClassName.size()]);

    return result;
  }

  @Override
  void close() {
    clear();
  }

  /**
   * Creates the class's MUID set on first use.
   */
  private void indexClass(String className, MUID id) {
    Set ids = (Set) muidsByClassName.get(className);

    if (ids == null) {
      ids = new HashSet();
      muidsByClassName.put(className, ids);
    }

    ids.add(id);
  }

  private void unindexClass(String className, MUID id) {
    Set ids = (Set) muidsByClassName.get(className);

    if (ids != null) {
      ids.remove(id);
    }
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public synchronized String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("{ Keys {{\n");
    Set keyset = byMUID.keySet();
    Iterator  iter = keyset.iterator();
    while (iter.hasNext()) {
      MUID key = (MUID) iter.next();
      sb.append(key.toString());
      sb.append('\n');
    }
    sb.append("}}\n");

    sb.append("  KeyClasses {{\n");
    keyset = byClassName.keySet();
    iter = keyset.iterator();
    while (iter.hasNext()) {
      String str = (String) iter.next();
      sb.append(str);
      sb.append('\n');
    }
    sb.append("}}}");

    return sb.toString();
  }

}
