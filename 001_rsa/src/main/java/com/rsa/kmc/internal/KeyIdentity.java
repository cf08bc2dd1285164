package com.rsa.kmc.internal;

import com.rsa.kmc.KMUUID;

/**
 * KeyIdentity is a minimal object that identifies a key. It contains just the UUID and KeyClassName for a
 * CachedKey.
 */
public class KeyIdentity
{
    KMUUID uuid;
    String keyClassName;

    /**
     * Copies only the UUID and class name from the key, so this identity does not refer to any key
     * data.
     */
    public KeyIdentity(CachedKey k)
    {
        this.uuid = k.getUUID();
        this.keyClassName = k.getKeyClassName();
    }
    public KMUUID getUuid()
    {
        return uuid;
    }
    public String getKeyClassName()
    {
        return keyClassName;
    }
    
    /**
     * Compare only the UUID and keyClassName.
     */
    public boolean equals( Object o )
    {
        if (this == o) return true;
        if (!(o instanceof KeyIdentity)) return false;
        KeyIdentity other = (KeyIdentity)o;
        
        // Two loads of the same key are equal here even when their states or attributes differ.
        return this.uuid.equals(other.uuid) &&
               this.keyClassName.equals(other.keyClassName) ;
    }

    public int hashCode()
    {
        // Uses the same two fields as equals.
        return (this.uuid.hashCode() +
                this.keyClassName.hashCode()); 
    }
    

}
