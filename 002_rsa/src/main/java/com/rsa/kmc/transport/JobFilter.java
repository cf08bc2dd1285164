package com.rsa.kmc.transport;

/**
 * An interface that can be implemented to filter jobs.
 */
public interface JobFilter {
    public boolean matches(DataField data);

    public int count();
}
