package com.rsa.kmc.transport;

import java.util.HashMap;
import java.util.Map;

/**
 * Named type constants that register themselves by name so forName can find them later.
 */
public abstract class TypeConstant extends NamedToken {
    /**
     * Declared before SHAMPOO so the map already exists when that constant registers in the
     * constructor.
     */
    private static final Map registry = new HashMap();

    public static final TypeConstant SHAMPOO = new NamedKeyType("SHAMPOO");


    TypeConstant(String name) {
        super(name);
        // A later constant with the same name replaces the earlier one in the registry.
        registry.put(name, this);
    }


    public static TypeConstant forName(String name) {
        // Returns null for a name that no constant has registered.
        return (TypeConstant) registry.get(name);
    }


    abstract CryptoProviderRegistry getKind();
}
