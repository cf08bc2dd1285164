package com.rsa.kmc.transport;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Provides access to the audit and debug Logger instances.
 */
public final class KmcLoggers {

    private static Logger AUDIT_LOGGER = Logger.getLogger("kmc.audit");

    private static Logger DEBUG_LOGGER = Logger.getLogger("kmc.debug");

    /**
     * Static initializer for MDC 'hostname' property.
     */
    static {
        try {
            final String localHostName = InetAddress.getLocalHost().getHostName();
            MDC.put("hostname", localHostName);
        } catch (UnknownHostException e) {
            AUDIT_LOGGER.warn("Could not retrieve local hostname.");
        }

    }

    /**
     * @return audit logger instance
     */
    public static Logger getAuditLogger() {
        return AUDIT_LOGGER;
    }

    /**
     * @return debug logger instance
     */
    public static Logger getDebugLogger() {
        return DEBUG_LOGGER;
    }
}
