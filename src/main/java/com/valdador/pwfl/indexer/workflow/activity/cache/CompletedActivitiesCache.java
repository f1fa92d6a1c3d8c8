/*
 * Keeps a shared, time-limited record of activity ids that have been marked completed, so code
 * without Spring injection can ask whether an activity was recently completed. The Spring-built
 * bean stores itself in a static field during construction, and static get() hands that instance
 * out. After injection, init builds the underlying cache, whose entries expire a configured number
 * of seconds after they are written. cache records an id, and isActivityCompleted reports whether
 * that id is still held.
 */
package com.valdador.pwfl.indexer.workflow.activity.cache;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;

import java.time.Duration;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

import static com.valdador.pwfl.administration.configuration.DefinedSystemParameter.ELASTIC_COMPLETED_ACTIVITIES_CACHE_EXP_TIME;
import static com.valdador.pwfl.cache.SystemCacheId.COMPLETED_ACTIVITIES_CACHE;
import static java.lang.Boolean.TRUE;
import static java.util.Objects.nonNull;

/**
 * {@link PlusWorkflowCache} that temporarily stores ids of completed activities.
 * <p>Entries expire after the time (in seconds) configured by
 *  {@link DefinedSystemParameter#ELASTIC_COMPLETED_ACTIVITIES_CACHE_EXP_TIME}.
 * </p>
 *
 * @see DefinedSystemParameter
 */
@Component
public class CompletedActivitiesCache {
    /**
     * Set once by the constructor, so get() returns null until Spring has created the bean.
     */
    private static CompletedActivitiesCache instance;
    @Autowired
    private SystemPropertiesBean systemPropertiesBean;
    @Autowired
    private CacheFactory cacheFactory;
    private PlusWorkflowCache<String, Boolean> activitiesCache;

    public CompletedActivitiesCache() {
        // A second construction fails this assertion with an IllegalArgumentException, which keeps
        // the static instance unique.
        Assert.isNull(instance, "[Assertion failed] - the object argument must be null");
        instance = this;
    }

    @PostConstruct
    public void init() {
        // This runs in @PostConstruct because the injected fields are still null in the
        // constructor; a setting of 600 makes entries expire ten minutes after being written.
        Long expirationTime = systemPropertiesBean.getLong(ELASTIC_COMPLETED_ACTIVITIES_CACHE_EXP_TIME);
        DefaultCacheConfig<String, Boolean> cacheConfig = DefaultCacheConfig.<String, Boolean>builder()
                .expireAfterWrite(Duration.ofSeconds(expirationTime))
                .build();

        // Until this line runs, activitiesCache is null, so cache and isActivityCompleted cannot
        // be called before init.
        this.activitiesCache = cacheFactory.createCache(COMPLETED_ACTIVITIES_CACHE, cacheConfig);
    }

    public static CompletedActivitiesCache get() {
        return instance;
    }

    public void cache(String activityId) {
        // The Boolean value is only a marker; only the presence of the key matters.
        activitiesCache.put(activityId, TRUE);
    }

    public boolean isActivityCompleted(String activityId) {
        // Ids that were never cached or have expired return null here and so report false.
        return nonNull(activitiesCache.getIfPresent(activityId));
    }
}
