/*
 * Fixed set of five connection states in typesafe-enumeration form: the private constructor allows
 * no further instances, so states compare with ==, and toString gives each readable label.
 */
package com.rsa.kmc.transport;

/**
 * ConnectionState Enumeration
 *
 *
 */
public final class ConnectionState {

    /**
     * IDLE
     */
    public static final ConnectionState IDLE = new ConnectionState("Idle");

    /**
     * PENDING
     */
    public static final ConnectionState PENDING = new ConnectionState("Pending");

    /**
     * REQUESTED
     */
    public static final ConnectionState REQUESTED = new ConnectionState("Requested");

    /**
     * IN_PROGRESS
     */
    public static final ConnectionState IN_PROGRESS = new ConnectionState("In progress");

    /**
     * SHUTDOWN
     */
    public static final ConnectionState SHUTDOWN = new ConnectionState("Shutdown");

    /**
     * Display text fixed at construction and returned by toString.
     */
    private final String label;

    private ConnectionState(final String l) {
        label = l;
    }

    /**
     * String representation of the enumeration
     */
    @Override
    public String toString() { return label; }
    }
