/*
 * Keeps a short-lived record of process ids that have been marked deleted, in a cache the factory
 * creates once injection is done. Callers record ids in batches through cache and later query
 * isProcessDeleted, which reports true only while an id's entry has not yet expired.
 */
package com.valdador.pwfl.indexer.workflow.process.cache;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;

import java.time.Duration;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeletedProcessesCache {

    @Autowired
    private CacheFactory cacheFactory;
    private PlusWorkflowCache<String, Boolean> processesCache;

    @PostConstruct
    public void init() {
        // Expiry counts from each write, so caching an id again restarts its one-minute window.
        DefaultCacheConfig<String, Boolean> cacheConfig = DefaultCacheConfig.<String, Boolean>builder()
                .expireAfterWrite(Duration.ofMinutes(1))
                .build();
        this.processesCache = cacheFactory.createCache(SystemCacheId.DELETED_PROCESSES_CACHE, cacheConfig);
    }

    public void cache(List<String> processIds) {
        for (String processId : processIds) {
            processesCache.put(processId, true);
        }
    }

    public boolean isProcessDeleted(String processId) {
        // The stored value is always true and only its presence matters, so an unknown or expired
        // id yields false.
        return this.processesCache.getIfPresent(processId) != null;
    }
}
