/*
 * A Strategy that supplies no engine: createEngine always returns null.
 */
package com.rsa.kmc.internal;

class NullStrategy extends Strategy {
    public Transportable createEngine() {
        return null;
    }
}
