package com.valdador.pwfl.workflow.activity.sequential.cache;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * One cache entry holding activity pages keyed by page number. The Lombok-generated constructor
 * takes only minCachedIndex, which must be non-null, so a null argument is rejected at
 * construction.
 */
@Data
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"minCachedIndex"})))
public class SequentialCacheItem {

    /**
     * Index of first cached activity.
     */
    @NonNull
    private Integer minCachedIndex;

    /**
     * Indicates if the first page has already been loaded.
     */
    private Boolean firstPageLoaded = false;

    /**
     * Indicates if the last page has already been loaded.
     */
    private Boolean lastPageLoaded = false;

    /**
     * Page size.
     */
    private Integer pageSize;

    /**
     * Provider used to load activities.
     */
    private SequentialActivityProvider sequentialActivityProvider;

    /**
     * Activity that was visited most recently.
     */
    private SequentialActivity recentlyVisitedActivity;

    /**
     * Cached activities grouped by page key.
     * TreeMap keeps the pages sorted by key.
     */
    @NonNull
    private TreeMap<Integer, List<SequentialActivity>> cachedActivities = new TreeMap<>();


    // Unlike the generated constructor, this one does not check minCachedIndex for null, and
    // pageSize stays unset.
    public SequentialCacheItem(Integer minCachedIndex, SequentialActivityProvider sequentialActivityProvider) {
        this.minCachedIndex = minCachedIndex;
        this.sequentialActivityProvider = sequentialActivityProvider;
    }

    /**
     * Retrieves all activities list from item.
     * @return activities as list
     */
    public List<SequentialActivity> getActivities() {
        // Pages are joined in ascending key order because the TreeMap sorts them, so the result
        // follows page order. An empty map gives an empty list.
        return cachedActivities.values().stream()
                .flatMap(List::stream)
                .collect(Collectors.toList());
    }
}
