package com.valdador.pwfl.workflow.activity.sequential.cache;

/**
 * Simple interface for entities that provide an id.
 */
public interface SequentialCacheKeyId {

    /**
     * Identifier of the entity, used for cache keys.
     */
    String getId();
}
