package com.rsa.kmc.transport;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Matches the hostname against the peer certificate's CN or its DNS and IP subject alternative
 * names, case-insensitively and with no wildcard handling.
 */
class CertHostnameVerifier implements HostnameVerifier {

	final HttpsTransport config;

	CertHostnameVerifier(HttpsTransport httpsTransport) {
		config = httpsTransport;
	}

	/**
	 * Determine whether the hostname matches the peer certificate's common
	 * name or one of its DNS or IP subject alternative names. Defers to the
	 * platform's default verifier when hostname validation is not enabled.
	 *
	 * @param hostname - The hostname provided in the server URI
	 * @param sslSession - The ssl-handshake session whose peer certificate
	 *            is to be verified
	 */
	@Override
	public boolean verify(String hostname, SSLSession sslSession) {

		if (!config.validateHostname) {
			HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			// The instanceof check stops it from delegating to itself when installed as the
			// platform default, which would recurse without end.
			if (platformVerifier != null && !(platformVerifier instanceof CertHostnameVerifier)) {
				return platformVerifier.verify(hostname, sslSession);
			}
		}

		try {
			// The peer's own certificate comes first in the chain.
			X509Certificate cert = (X509Certificate) sslSession.getPeerCertificates()[0];
			String CN = getCommonName(cert);
			if (CN.equalsIgnoreCase(hostname)) {
				return true;
			}
			String names[] = getSubjectAltNames(cert);
			for (String name : names) {
				if (name.equalsIgnoreCase(hostname)) {
					return true;
				}
			}
			return false;
		} catch (SSLPeerUnverifiedException e) {
			// An unverified peer surfaces as an unchecked exception instead of false.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Locate the common name in the subject of the certificate.
	 * 
	 * @param cert
	 *            The certificate
	 * @return The common name of the certificate, or an empty string
	 */
	private String getCommonName(X509Certificate cert) {
		String name = cert.getSubjectX500Principal().getName();
		// getName returns the RFC 2253 form. The first CN attribute found is used.
		String[] items = name.split("(?<!\\\\),", -1);
		String commonName = "";
		for (int i = 0, length = items.length; i < length; i++) {
			String key = items[i].substring(0, items[i].indexOf("="));
			String value = items[i]
					.substring((items[i].indexOf("=") + 1), items[i].length());
			if (key.equalsIgnoreCase("CN")) {
				return value;
			}
		}
		return commonName;
	}

	/**
	 * get a certificate's alternate name
	 * 
	 * @param cert
	 *            The certificate
	 * @return names
	 */
	private String[] getSubjectAltNames(X509Certificate cert) {
		try {
			Collection<?> c = cert.getSubjectAlternativeNames();
			if (c == null) {
				return new String[0];
			}
			return extractNames(c);
		} catch (CertificateParsingException ex) {
			return new String[0];
		}
	}

	/**
	 * 
	 * @param altNames
	 *            The collection of alternate names
	 * @return The DNS and IP alternate names as an array of Strings
	 */
	private String[] extractNames(Collection<?> altNames) {
		Iterator<?> it = altNames.iterator();
		List<String> altNameList = new ArrayList<String>();
		while (it.hasNext()) {
			List<?> list = ((List<?>) it.next());
			Iterator<?> it2 = list.iterator();
			while (it2.hasNext()) {
				// Each entry is a type and value pair. Types 2 and 7 are dNSName and iPAddress,
				// which getSubjectAlternativeNames returns as strings.
				Integer type = (Integer) it2.next();
				Object name = it2.next();
				if ((type == 2) || (type == 7)) {
					altNameList.add((String) name);
				}
			}
		}
		String[] res = new String[altNameList.size()];
		res = altNameList.toArray(res);
		return res;
	}

}
