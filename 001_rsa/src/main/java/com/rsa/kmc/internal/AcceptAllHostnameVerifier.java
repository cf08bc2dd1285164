package com.rsa.kmc.internal;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Custom HostnameVerifier that defers to the platform's default verifier, so a certificate
 * hostname that does not match the server is refused.
 */
class AcceptAllHostnameVerifier implements HostnameVerifier {
    private final SecurityConfig config;

    AcceptAllHostnameVerifier(SecurityConfig config) {
        this.config = config;
    }

	/**
	 * Asks the platform's default verifier.
	 *
	 * @param hostName   the host name as supplied by the URL
	 * @param sslSession the SSL session whose peer certificate is checked
	 * @return the platform verifier's answer
	 */
	public boolean verify(String hostName, SSLSession sslSession) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, sslSession);
	}
}
