package com.rsa.kmc.internal;

/** Key cache mode. */
public final class CacheMode {
    /** Name of the CacheMode. */
    private final String name;

    /** Memory cache mode. */
    public static final CacheMode MEMORY = new CacheMode("Memory");

    /** Disk and memory cache mode. */
    public static final CacheMode DISK_AND_MEMORY = new CacheMode(
            "DiskAndMemory");

    /** No cache mode. */
    public static final CacheMode NO_CACHE = new CacheMode("NoCache");

    /**
     * The base level CacheMode constructor.
     * 
     * @param name The cache mode name.
     */
    private CacheMode(final String name) {
        // The constructor is private, so the three constants are the only instances. There is no
        // equals override, so compare them with ==.
        this.name = name;
    }

    /**
     * Returns the cache mode name as a string.
     * 
     * @return The cache mode.
     */
    public String toString() {
        return name;
    }
}
