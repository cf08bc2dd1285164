/*
 * X509TrustManager whose client and server checks both return without throwing, so no certificate
 * chain is ever rejected, and whose accepted-issuer list is empty. It keeps a reference to the
 * transport that created it.
 */
package com.rsa.kmc.transport;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate chain.
 */
class TrustAllManager implements X509TrustManager {
    final HttpsTransport owner;

    TrustAllManager(HttpsTransport context) {
        owner = context;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        return;
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        return;
    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
