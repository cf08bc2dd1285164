/*
 * A job filter that, on every match call, clears the cache manager of the owning client's settings
 * and returns true; count returns the fixed TYPE_ID.
 */
package com.rsa.kmc.transport;

public class JobTypeHandler implements JobFilter {
    
    ClientManager context;
    
    public static final int TYPE_ID = 1001;
    
    public JobTypeHandler(ClientManager clientManager) {
        context = clientManager;
        
    }

    @Override
    public boolean matches(DataField f) {
        ClientSettings settings = context.getContext();
        CacheManager cacheManager = settings.getCacheManager();
        cacheManager.clear();
        
        return true;
    }

    @Override
    public int count() {
        return TYPE_ID;
    }
}
