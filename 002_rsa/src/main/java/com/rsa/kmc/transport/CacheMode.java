/*
 * Fixed set of three cache modes; the private constructor allows no other instances, so modes can
 * be compared by identity, and toString gives each label.
 */
package com.rsa.kmc.transport;

public final class CacheMode {
     public static final CacheMode DISK_AND_MEMORY = new CacheMode("DiskAndMemory");

     public static final CacheMode MEMORY = new CacheMode("Memory");

     public static final CacheMode NO_CACHE = new CacheMode("NoCache");

     private final String label;

     private CacheMode(String label) {
          this.label = label;
     }

     @Override
     public String toString() {
          return this.label;
     }
}
