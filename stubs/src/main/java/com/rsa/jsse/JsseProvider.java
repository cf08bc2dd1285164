/*
 * Stand-in for the maker's TLS provider: hands every name asked of it (SSLContext "TLSv1.2" and the like,
 * TrustManagerFactory "X.509") on to the first installed JDK provider that has it.
 */
package com.rsa.jsse;

import java.security.Provider;
import java.security.Security;

public final class JsseProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public JsseProvider() {
        super("JsseProvider", 1.0, "Stand-in TLS provider handing on to the JDK");
    }

    public Service getService(String type, String algorithm) {
        Provider[] installed = Security.getProviders();
        for (int i = 0; i < installed.length; i++) {
            Service service = installed[i].getService(type, algorithm);
            if (service != null) {
                return service;
            }
        }
        return null;
    }
}
