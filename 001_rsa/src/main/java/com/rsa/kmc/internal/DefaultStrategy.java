/*
 * A Strategy whose createEngine returns a new SecurityConfig on each call.
 */
package com.rsa.kmc.internal;

class DefaultStrategy extends Strategy {
    public Transportable createEngine() {
        return new SecurityConfig();
    }
}
