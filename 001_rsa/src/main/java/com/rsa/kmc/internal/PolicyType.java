/*
 * Named policy types kept in a by-name registry; each type supplies the client factory its policy
 * uses.
 */
package com.rsa.kmc.internal;

import java.util.HashMap;
import java.util.Map;

public abstract class PolicyType extends NamedConstant {

    private static final Map INSTANCES_BY_NAME = new HashMap();

    PolicyType(final String someName) {
        super(someName);
        INSTANCES_BY_NAME.put(someName, this);
    }

    /**
     * An unregistered name returns null.
     */
    public static PolicyType forName(final String someName) {
        return (PolicyType) INSTANCES_BY_NAME.get(someName);
    }

    abstract ClientFactory getPolicy();

    /**
     * Declared after the registry map, so the map already exists when this constructor registers
     * the instance.
     */
    public final static PolicyType SHAMPOO = new DefaultPolicyType("SHAMPOO");
}
