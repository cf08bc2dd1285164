/*
 * Serializable session, opened from a KeyCacheConfig with or without a Transportable, then used to
 * invoke a target id with parallel arrays of argument type names and values.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;

import java.io.Serializable;

public interface Session extends Serializable {

    public void open(KeyCacheConfig config) throws KMException;
    
    public void open(
            KeyCacheConfig config, 
            Transportable transport) throws KMException;
    
    public Object invoke(
            String targetId,
            String[] rpcArgTypes, 
            Object[] rpcArgValues) throws KMException;
}
