/*
 * Provides a KeyRepository that keeps nothing: every lookup returns null, every store, remove,
 * evict, clear and close does nothing, and size and capacity report zero, so anyone using it sees
 * a miss each time.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.MUID;

/**
 *  A cache to use when caching of the key is disabled.
 */
public class EmptyKeyCache extends KeyRepository {
  /**
   *  Construct a simple NO-OP cache...
   */
  EmptyKeyCache() {
  }

  @Override
  ManagedKey findByUuid(KMUUID muid) {
    // Returning null for every identifier means a key stored a moment earlier is never found
    // again.
    return null;
  }

  @Override
  ManagedKey findByMuid(MUID muid) {
    return null;
  }

  @Override
  ManagedKey findByIndex(int index) {
    return null;
  }

  @Override
  ManagedKey findByAlias(KeyAlias alias) {
    return null;
  }

  @Override
  ManagedKey findByName(String key) {
    return null;
  }

  /**
   * NO-OP store.
   */
  @Override
  void store(ManagedKey k) {
  }

  @Override
  void remove(ManagedKey k) {
  }

  void evictByUUID(KMUUID uuid) {
  }

  @Override
  void removeByUuid(KMUUID uuid) {
  }

  @Override
  void removeByMuid(MUID muid) {
  }

  @Override
  void removeByName(String key) {
  }

  @Override
  void clear() {
  }

  /**
   * Always 0.
   */
  @Override
  int size() {
    return 0;
  }

  /**
   * Always 0.
   */
  @Override
  int capacity() {
    return 0;
  }

  @Override
  void close() {
  }

}
