/*
 * Fixed set of two serializable categories, MAC and CIPHER. Each one registers itself by name, and
 * readResolve replaces a deserialized copy with the registered instance, so == comparisons still
 * hold.
 */
package com.rsa.kmc.transport;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class AlgorithmCategory implements Serializable {

    private static final long serialVersionUID = -1666878426072169488L;

    /**
     * Declared before MAC and CIPHER because their constructors fill it during class
     * initialization.
     */
    private static final Map BY_NAME = new HashMap();

    public static final AlgorithmCategory MAC = new AlgorithmCategory("Mac");
    public static final AlgorithmCategory CIPHER = new AlgorithmCategory("Cipher");

    private final String name;

    private AlgorithmCategory(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    @Override
    public String toString() {
        return name;
    }

    private Object readResolve() throws ObjectStreamException {
        return BY_NAME.get(name);
    }

}
