package com.rsa.kmc.internal;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Provides access to loggers for the KMC.
 */
public final class KmcLoggers {

    private static Logger auditLogger = Logger.getLogger("kmc.audit");
    private static Logger debugLogger = Logger.getLogger("kmc.debug");

    static {
        try {
            // MDC values are held per thread, so this sets the hostname only for the thread that
            // loads this class. If the lookup fails, logging carries on without it.
            MDC.put("hostname", InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            auditLogger.warn("Could not retrieve local hostname.");
        }
    }

    /**
     * Returns a logger used for audit log messages.
     * @return audit log logger.
     */
    public static Logger getAuditLogger() {        
        return auditLogger;
    }
    
    /**
     * Returns a logger used for debugging.
     * @return debug logger.
     */
    public static Logger getDebugLogger() {
        return debugLogger;
    }
}
