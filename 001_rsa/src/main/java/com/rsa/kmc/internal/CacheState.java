/*
 * Fixed set of five named cache states; the private constructor makes these constants the only
 * instances, so states compare with ==, and toString returns the label.
 */
package com.rsa.kmc.internal;

public final class CacheState {
    public static final CacheState IDLE = new CacheState("Idle");
    public static final CacheState PENDING = new CacheState("Pending");
    public static final CacheState REQUESTED = new CacheState("Requested");
    public static final CacheState IN_PROGRESS = new CacheState("In progress");
    public static final CacheState SHUTDOWN = new CacheState("Shutdown");

    private final String label;

    private CacheState(String label) {
        super();
        this.label = label;
    }

    public String toString() {
        return label;
    }
}
