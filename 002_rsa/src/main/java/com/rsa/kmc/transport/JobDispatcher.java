/*
 * Routes each incoming DataField to the JobFilter registered under its definition id. Unknown ids
 * and failing filters are logged and skipped, so one bad job does not stop the rest.
 */
package com.rsa.kmc.transport;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class JobDispatcher {
    Map handlers;
    
    private static Logger log = KmcLoggers.getAuditLogger();
    
    public JobDispatcher() {
        handlers = new HashMap();
    }
    public boolean dispatch(DataField[] refs) {
        for (int i = 0; i < refs.length; i++) {
            JobFilter filter = (JobFilter)handlers.get(refs[i].getDefId());
            if (filter != null) {
                try {
                    filter.matches(refs[i]);
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("1.2.3.1 1.2: Error executing job: res.job.id[0]=").append(refs[i].getId()).append(", ").append(e.getMessage());
                    log.error(sb.toString());
                }
            }
            else {
                StringBuilder sb = new StringBuilder();
                sb.append("1.2.3.1 1.3: Uknown Job received: res.job.id[0]=").append(refs[i].getId());
                log.warn( sb.toString() );
            }
        }
        // Returns true in every case, even when jobs failed or were unknown.
        return true;
    }
    public void register(JobFilter filter) {
        // Keys by count(), which must give the same values that dispatch looks up with getDefId().
        // A later filter with the same key replaces the earlier one.
        handlers.put(filter.count(), filter);
    }
}
