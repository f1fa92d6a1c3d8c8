/*
 * Two-level in-memory cache of process types. processTypesCache holds the whole list from
 * ProcessService.getAllProcessTypes(false) under one constant key. processTypeCache resolves a
 * single process definition id by filtering that list, so a miss there reads the list cache and
 * not the service. init runs after injection and must finish before get is used. invalidateAll
 * clears both levels so the next lookup loads again.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.time.Duration;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessTypeCache {

    @Autowired
    private ProcessService processService;

    @Autowired
    private CacheFactory cacheFactory;

    /**
     * The list cache only ever uses this key; its loader ignores the key it is given.
     */
    private static final String DUMMY_KEY = "dummy";

    private PlusWorkflowCache<String, List<ProcessType>> processTypesCache;

    private PlusWorkflowCache<String, ProcessType> processTypeCache;

    @PostConstruct
    private void init() {
        // Set to refresh 25 seconds after a write and expire one hour after it; the loader asks
        // for latest versions only.
        processTypesCache = cacheFactory
                .createInMemoryCache(SystemCacheId.PROCESS_TYPES_CACHE, InMemoryCacheConfig.<String, List<ProcessType>>builder()
                        .refreshAfterWrite(Duration.ofSeconds(25))
                        .expireAfterWrite(Duration.ofHours(1))
                        .loadFunction(key -> processService.getAllProcessTypes(false))
                        .build());

        // Entries expire 30 seconds after write, close to the list cache's refresh interval.
        processTypeCache = cacheFactory
                .createInMemoryCache(SystemCacheId.PROCESS_TYPE_CACHE, InMemoryCacheConfig.<String, ProcessType>builder()
                        .expireAfterWrite(Duration.ofSeconds(30))
                        .loadFunction(processDefId -> {
                            List<ProcessType> processTypes = processTypesCache.get(DUMMY_KEY).stream()
                                    .filter(processType -> processType.getProcessDefId().equals(processDefId))
                                    .toList();

                            // Returns the first type whose definition id matches, or null when the
                            // list has none.
                            return !processTypes.isEmpty() ? processTypes.get(0) : null;
                        })
                        .build());
    }

    public ProcessType get(String processDefId) {
        return processTypeCache.getUnchecked(processDefId);
    }

    public void invalidateAll() {
        processTypesCache.invalidateAll();
        processTypeCache.invalidateAll();
    }

}
