package com.valdador.pwfl.workflow.activity.sequential.cache.activities;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;

import lombok.NonNull;
import lombok.Value;

/**
 * Cache key id of the user's own activity lists: one per session.
 */
@Value
public class SequentialCacheKeyUserActivities implements SequentialCacheKeyId {

    @NonNull
    String sessionId;

    @Override
    public String getId() {
        return sessionId;
    }
}
