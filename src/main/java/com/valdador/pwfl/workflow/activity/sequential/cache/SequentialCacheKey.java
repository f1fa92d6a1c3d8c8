package com.valdador.pwfl.workflow.activity.sequential.cache;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Key of the sequential activity cache: the id of the key source (session, session and view) and the
 * source type. The last access time is not part of the key identity; the cache drops keys not accessed
 * for a while.
 */
@Getter
@EqualsAndHashCode(of = {"id", "sourceType"})
public class SequentialCacheKey {

    private final String id;
    private final SequentialCacheSourceType sourceType;
    private final Date lastAccessTime = new Date();

    private SequentialCacheKey(String id, SequentialCacheSourceType sourceType) {
        this.id = id;
        this.sourceType = sourceType;
    }

    public static SequentialCacheKey of(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType) {
        return new SequentialCacheKey(sequentialCacheKeyId.getId(), sourceType);
    }
}
