/*
 * Finds the cached activity directly after or before a given one, within an activity list that the
 * injected cache keeps per key and source type. Both directions resolve the given activity to its
 * parent entry through the cache, find that entry's position in the full cached list, and then let
 * a direction-specific ActivityFilterChain pick the nearest neighbour by list position. The chosen
 * neighbour is passed through SequentialActivity::findLast before it is returned. The string
 * overloads wrap the process and activity ids in a SequentialActivity and delegate, and
 * invalidation is handed straight to the cache.
 */
package com.valdador.pwfl.workflow.activity.sequential;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SequentialActivityCacheService {

    /**
     * Holds both the parent lookup and the ordered activity lists; this service keeps no state of
     * its own.
     */
    @Autowired
    private SequentialActivityCache cache;

    public Optional<SequentialActivity> next(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, String processId, String activityId) {
        return next(sequentialCacheKeyId, sourceType, new SequentialActivity(processId, activityId));
    }

    public Optional<SequentialActivity> next(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity currentActivity) {
        // Keeps entries positioned after the current index and takes the one with the smallest
        // position, so for [A, B, C] with B at index 1 the result is C.
        ActivityFilterChain filterChain = (currentIndex, activities, stream) -> stream
            .filter(item -> activities.indexOf(item) > currentIndex)
            .min((o1, o2) -> {
                // Positions come from indexOf, which matches by equals and returns the first
                // occurrence. Both values are non-negative list indices, so the subtraction cannot
                // overflow.
                int o1Index = activities.indexOf(o1);
                int o2Index = activities.indexOf(o2);
                return o1Index - o2Index;
            });
        return proceedCachedActivities(sequentialCacheKeyId, sourceType, currentActivity, filterChain);
    }

    public Optional<SequentialActivity> previous(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, String processId, String activityId) {
        return previous(sequentialCacheKeyId, sourceType, new SequentialActivity(processId, activityId));
    }

    public Optional<SequentialActivity> previous(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity currentActivity) {
        // Mirror of next: keeps entries positioned before the current index and takes the largest,
        // so for [A, B, C] with B at index 1 the result is A.
        ActivityFilterChain filterChain = (currentIndex, activities, stream) -> stream
            .filter(item -> activities.indexOf(item) < currentIndex)
            .max((o1, o2) -> {
                int o1Index = activities.indexOf(o1);
                int o2Index = activities.indexOf(o2);
                return o1Index - o2Index;
            });
        return proceedCachedActivities(sequentialCacheKeyId, sourceType, currentActivity, filterChain);
    }

    /**
     * Returns empty when the cache finds no parent entry for the current activity, or when the
     * chain finds no neighbour. Each indexOf call scans the list, so one lookup costs roughly
     * quadratic time in the list length.
     */
    private Optional<SequentialActivity> proceedCachedActivities(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity currentActivity, ActivityFilterChain filterChain) {
        return cache.findParentActivity(sequentialCacheKeyId, sourceType, currentActivity)
            .map(parentActivity -> {
                List<SequentialActivity> activities = cache.findActivities(sequentialCacheKeyId, sourceType);
                // If the parent is not in the list this is -1. Next then treats every entry as
                // later and returns the first one, while previous finds nothing.
                int currentActivityIndex = activities.indexOf(parentActivity);
                // Returning null from inside map turns the outer Optional empty, so a missing
                // neighbour and a missing parent both give Optional.empty().
                return filterChain
                    .filter(currentActivityIndex, activities, activities.stream())
                    .map(SequentialActivity::findLast)
                    .orElse(null);
            });
    }

    public void invalidate(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType) {
        cache.invalidate(sequentialCacheKeyId, sourceType);
    }
}
