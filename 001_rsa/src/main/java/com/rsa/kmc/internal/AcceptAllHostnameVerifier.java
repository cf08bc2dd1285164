package com.rsa.kmc.internal;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Custom HostnameVerifier that accepts all certificate hostnames.
 */
class AcceptAllHostnameVerifier implements HostnameVerifier {
    private final SecurityConfig config;

    AcceptAllHostnameVerifier(SecurityConfig config) {
        this.config = config;
    }

	/**
	 * Accepts any hostname.
	 *
	 * @param hostName   the host name as supplied by the URL (not used in this method)
	 * @param sslSession the SSL session (not used in this method)
	 * @return always returns true
	 */
	public boolean verify(String hostName, SSLSession sslSession) {
		return true;
	}
}
