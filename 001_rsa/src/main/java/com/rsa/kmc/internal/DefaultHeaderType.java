package com.rsa.kmc.internal;

/**
 * {@link HeaderType} that always uses the default strategy.
 */
class DefaultHeaderType extends HeaderType {
    DefaultHeaderType(String name) {
        super(name);
    }

    /**
     * Ignores the header name. Every instance returns the shared default strategy.
     */
    Strategy getStrategy() {
        return Strategy.DEFAULT_STRATEGY;
    }
}
