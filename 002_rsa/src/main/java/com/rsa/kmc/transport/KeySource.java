/*
 * Supplies a ManagedKey on demand through getKey.
 */
package com.rsa.kmc.transport;

interface KeySource {

    ManagedKey getKey();

}
