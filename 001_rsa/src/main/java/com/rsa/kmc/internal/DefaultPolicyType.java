/*
 * A policy type that always supplies the shared default client factory.
 */
package com.rsa.kmc.internal;

class DefaultPolicyType extends PolicyType {

    DefaultPolicyType(final String someName) {
        super(someName);
    }

    ClientFactory getPolicy() {
        return ClientFactory.DEFAULT_FACTORY;
    }
}
