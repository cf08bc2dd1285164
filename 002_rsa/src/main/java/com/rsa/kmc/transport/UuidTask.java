/*
 * For each data field, builds a UUID from its bytes, asks the cache manager to exclude it, then
 * fetches it, and always reports a match.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMUUID;

public class UuidTask implements JobFilter
{
    public static final int TASK_ORDER = 1006;

    CacheManager uuidStore;

    public UuidTask(ClientManager context) {
        this.uuidStore = context.getContext().getCacheManager();
    }

    @Override
    public boolean matches(DataField data) {
        KMUUID uuid = new KMUUID(data.getData());
        uuidStore.excludeUuid(uuid);
        uuidStore.get(uuid);
        return true;
    }

    @Override
    public int count() {
        return TASK_ORDER;
    }
}
