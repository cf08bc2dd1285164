package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * In-memory, process-wide exclusion per File. Entries compare by File.equals, so two different
 * paths to one file are separate entries.
 */
public final class FileLockRegistry
{
  private static Set lockedFiles = new HashSet();
  
  public static synchronized void acquire(File paramFile)
    throws KMException
  {
    try
    {
      // The check runs again after every wake-up, since notifyAll wakes threads waiting on other
      // files too.
      while (lockedFiles.contains(paramFile)) {
        FileLockRegistry.class.wait();
      }
      lockedFiles.add(paramFile);
    }
    catch (InterruptedException localInterruptedException)
    {
      throw new KMException("Thread interrupted", localInterruptedException);
    }
  }
  
  public static synchronized boolean isLocked(File paramFile)
  {
    return lockedFiles.contains(paramFile);
  }
  
  public static synchronized void release(File paramFile)
  {
    lockedFiles.remove(paramFile);
    // Wakes all waiters, and each one tests its own file again.
    FileLockRegistry.class.notifyAll();
  }
}
