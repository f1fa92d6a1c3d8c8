/*
 * Picks one activity from a stream over a cached activity list, given the list and the current
 * entry's index; empty when none qualifies.
 */
package com.valdador.pwfl.workflow.activity.sequential;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

@FunctionalInterface
interface ActivityFilterChain {
    Optional<SequentialActivity> filter(int currentActivityIndex, List<SequentialActivity> activities, Stream<SequentialActivity> currentActivityStream);
}
