/*
 * Serializes use of files among threads of this JVM through a shared set and the class monitor.
 * acquire waits while the file is in the set and then adds it. release removes it and wakes every
 * waiter, so each waiter rechecks the set.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class FileLockRegistry
{
  private static Set lockedFiles = new HashSet();
  
  public static synchronized void acquire(File file)
    throws KMException
  {
    try
    {
      // The loop rechecks after each wakeup because notifyAll also wakes threads waiting for other
      // files.
      while (lockedFiles.contains(file)) {
        FileLockRegistry.class.wait();
      }
      lockedFiles.add(file);
    }
    catch (InterruptedException e)
    {
      // On interrupt the file is not added, so the caller holds nothing to release.
      throw new KMException("Thread interrupted", e);
    }
  }
  
  public static synchronized boolean isLocked(File file)
  {
    return lockedFiles.contains(file);
  }
  
  public static synchronized void release(File file)
  {
    lockedFiles.remove(file);
    FileLockRegistry.class.notifyAll();
  }
}
