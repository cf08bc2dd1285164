/*
 * Identifies a managed key by its UUID together with its key class name, so two identities are
 * equal only when both parts match.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMUUID;

public class KeyIdentity {
    KMUUID uuid;

    String keyClassName;

    public KeyIdentity(final ManagedKey mk) {
        this.uuid = mk.getUUID();
        this.keyClassName = mk.getKeyClassName();
    }

    public KMUUID getUuid() {
        return uuid;
    }

    public String getKeyClassName() {
        return keyClassName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeyIdentity)) {
            return false;
        }
        KeyIdentity other = (KeyIdentity) obj;

        // equals and hashCode both dereference these fields, so an identity with a null UUID or
        // class name makes them throw NullPointerException.
        return uuid.equals(other.uuid) && keyClassName.equals(other.keyClassName);
    }

    /**
     * Compatible with Object.equals() contract.
     */
    @Override
    public int hashCode() {
        return uuid.hashCode() + keyClassName.hashCode();
    }
}
