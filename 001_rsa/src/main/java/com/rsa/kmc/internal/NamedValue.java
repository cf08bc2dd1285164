/*
 * Base for values that carry a name, which getName and toString both return.
 */
package com.rsa.kmc.internal;

public class NamedValue {
    private String name;

    protected NamedValue(String name) {
        super();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }
}
