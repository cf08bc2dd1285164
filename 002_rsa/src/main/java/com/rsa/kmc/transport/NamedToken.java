/*
 * Wraps a name set once through a protected constructor; toString returns that name unchanged.
 */
package com.rsa.kmc.transport;

/**
 * <code>NamedToken</code> holds a name value.
 */
public class NamedToken {
    private String name;
    
    protected NamedToken(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    @Override
    public String toString() {
        return getName();
    }
}
