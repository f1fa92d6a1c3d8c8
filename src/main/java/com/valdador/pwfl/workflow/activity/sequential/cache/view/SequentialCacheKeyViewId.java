/*
 * Immutable cache key for one view within one session; Lombok rejects a null part, and getId joins
 * them, so session s1 with view 7 gives s1_7.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache.view;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;

import lombok.NonNull;
import lombok.Value;

@Value
public class SequentialCacheKeyViewId implements SequentialCacheKeyId {

    @NonNull
    String sessionId;
    @NonNull
    Long viewId;


    @Override
    public String getId() {
        return sessionId + "_" + viewId;
    }
}
