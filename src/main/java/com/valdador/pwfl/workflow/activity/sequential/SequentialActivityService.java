/*
 * Steps a user forward or backward through a cached, paged sequence of workflow activities, gated
 * by the "sequential-activity" licence feature; without the feature both directions return empty.
 * Each step runs inside a Shark transaction. It may ask the cache's provider for another page,
 * asks SequentialActivityCacheService for the neighbour, and, when the user cannot open that
 * neighbour, marks it accepted in the cache while still returning it. A forward step also records
 * the current activity as the most recently visited one. A later forward step uses that record as
 * a fallback anchor when its own current activity is not cached.
 */
package com.valdador.pwfl.workflow.activity.sequential;

import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityProvider;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;
import com.valdador.pwfl.workflow.process.internal.InternalProcessService;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SequentialActivityService {

    private static final String FEATURE_KEY = "sequential-activity";

    @Autowired
    private LicenseService licenseService;
    /**
     * Used for neighbour lookups, while the plain cache below holds paging state, providers and
     * the recently visited record.
     */
    @Autowired
    private SequentialActivityCacheService cachePagingService;
    @Autowired
    private SequentialActivityCache cache;
    @Autowired
    private InternalProcessService internalProcessService;
    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * Checked on every next and previous call through proceedIfFeatureExists.
     */
    public boolean hasFeature() {
        return licenseService.hasFeature(FEATURE_KEY);
    }

    public Optional<SequentialActivity> next(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, String processId, String activityId, String username) {
        return next(sequentialCacheKeyId, sourceType, new SequentialActivity(processId, activityId), username);
    }

    public Optional<SequentialActivity> next(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity currentActivity, String username) {
        return proceedIfFeatureExists(() -> nextInternal(sequentialCacheKeyId, sourceType, currentActivity, username), Optional.empty());
    }

    private Optional<SequentialActivity> nextInternal(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity currentActivity, String username) {
        final Optional<SequentialActivityProvider> providerOptional = cache.getProvider(sequentialCacheKeyId, sourceType);
        // The result and the anchor activity are written from inside the transaction callback, so
        // they live in AtomicReference holders rather than local variables.
        final AtomicReference<Optional<SequentialActivity>> optionalResultActivity = new AtomicReference<>(Optional.empty());
        final AtomicReference<SequentialActivity> lastCheckedActivity = new AtomicReference<>(currentActivity);

        // The earlier visit must be read before the current activity overwrites it. Otherwise the
        // fallback below would anchor on the very activity it failed to find.
        final Optional<SequentialActivity> previouslyVisitedActivity = cache.getRecentlyVisitedActivity(sequentialCacheKeyId, sourceType);
        cache.cacheRecentlyVisitedActivity(sequentialCacheKeyId, sourceType, currentActivity);

        // Evaluated once, before any page is loaded, so the branches below see whether the
        // activity was cached when the call began.
        final boolean isActivityCached = cache.isActivityCached(sequentialCacheKeyId, sourceType, lastCheckedActivity.get());

        // When nothing is cached for this key and source type, no transaction is opened and the
        // result stays empty.
        if (cache.isCached(sequentialCacheKeyId, sourceType)) {
            transactionWrapper.doInSharkTransaction((TransactionWrapper.SharkRunnable) transaction -> {
                do {
                    // A further page is fetched only when a provider exists, the current activity
                    // was cached, and it has no cached successor yet.
                    if (providerOptional.isPresent() && isActivityCached && isLastItem(sequentialCacheKeyId, sourceType, lastCheckedActivity.get())) {
                        loadNextPage(sequentialCacheKeyId, sourceType, providerOptional.get(), currentActivity);
                    }

                    final Optional<SequentialActivity> optionalNext = cachePagingService.next(sequentialCacheKeyId, sourceType, lastCheckedActivity.get());
                    if (optionalNext.isPresent()) {
                        SequentialActivity next = optionalNext.get();
                        // A neighbour the user cannot open is still returned; it is first marked
                        // accepted in the cache by its process and activity ids.
                        if (!canOpen(next, username, transaction)) {
                            cache.markActivityAccepted(next.getProcessId(), next.getActivityId());
                        }
                        optionalResultActivity.set(optionalNext);
                        // Returning from the callback ends the loop and the transaction work at
                        // once.
                        return;
                    } else {
                        final Optional<SequentialActivity> recentlyVisitedActivity = previouslyVisitedActivity;
                        // When the current activity was not in the cache, the successor of the
                        // previously visited activity is offered instead.
                        if (recentlyVisitedActivity.isPresent() && !isActivityCached) {
                            final Optional<SequentialActivity> next = cachePagingService.next(sequentialCacheKeyId, sourceType, recentlyVisitedActivity.get());
                            if (next.isPresent()) {
                                SequentialActivity nextActivity = next.get();
                                if (!canOpen(nextActivity, username, transaction)) {
                                    cache.markActivityAccepted(nextActivity.getProcessId(), nextActivity.getActivityId());
                                }
                                optionalResultActivity.set(next);
                                return;
                            }
                        }
                        // Stops the search when no provider exists, the activity was not cached,
                        // or the cache has no current page index for it. Otherwise the loop
                        // repeats until the last page is loaded, fetching more pages on the way.
                        if (!providerOptional.isPresent() || !isActivityCached || !cache.getCurrentPageIndex(sequentialCacheKeyId, sourceType, currentActivity).isPresent()) {
                            return;
                        }
                    }
                } while (!cache.isLastPageLoaded(sequentialCacheKeyId, sourceType));
            }, true);
        }
        // Empty when the key was not cached, or when no successor was found on any loaded page.
        return optionalResultActivity.get();
    }

    public Optional<SequentialActivity> previous(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, String processId, String activityId, String username) {
        return previous(sequentialCacheKeyId, sourceType, new SequentialActivity(processId, activityId), username);
    }

    public Optional<SequentialActivity> previous(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity currentActivity, String username) {
        return proceedIfFeatureExists(() -> previousInternal(sequentialCacheKeyId, sourceType, currentActivity, username), Optional.empty());
    }

    /**
     * Checks for an open state and a plain assignment to the user. It does not use the internal
     * process check that canOpen relies on.
     */
    public boolean canOpenActivity(String processId, String activityId, String username) {
        return (Boolean) transactionWrapper.doInSharkTransaction(
            (TransactionWrapper.SharkCallable) transaction -> {
                ActivityService activityService = ServiceFactory.getSharkActivityService();
                Activity activityDomain = activityService.getActivity(processId, activityId);
                ActivityState state = activityDomain.getState();
                return ActivityState.isOpen(state) && activityService.getAssignments(processId, activityId).contains(username);
            }, true
        );
    }

    /**
     * Unlike the forward step, this neither checks isCached nor uses or updates the recently
     * visited activity.
     */
    private Optional<SequentialActivity> previousInternal(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity currentActivity, String username) {
        final Optional<SequentialActivityProvider> providerOptional = cache.getProvider(sequentialCacheKeyId, sourceType);
        final AtomicReference<Optional<SequentialActivity>> optionalResultActivity = new AtomicReference<>(Optional.empty());
        final AtomicReference<SequentialActivity> lastCheckedActivity = new AtomicReference<>(currentActivity);

        try {
            transactionWrapper.doInSharkTransaction((TransactionWrapper.SharkRunnable) transaction -> {
                do {
                    // Before each lookup, the earlier page is loaded when the cache reports it
                    // missing for the anchor activity. The loop keeps going until the first page
                    // is loaded.
                    if (providerOptional.isPresent() && shouldLoadPreviousPage(sequentialCacheKeyId, sourceType, lastCheckedActivity.get())) {
                        loadPreviousPage(sequentialCacheKeyId, sourceType, providerOptional.get(), lastCheckedActivity.get());
                    }
                    final Optional<SequentialActivity> optionalPrevious = cachePagingService.previous(sequentialCacheKeyId, sourceType, lastCheckedActivity.get());

                    if (optionalPrevious.isPresent()) {
                        SequentialActivity previous = optionalPrevious.get();
                        if (!canOpen(previous, username, transaction)) {
                            cache.markActivityAccepted(previous.getProcessId(), previous.getActivityId());
                        }
                        optionalResultActivity.set(optionalPrevious);
                        return;
                    }
                } while (!cache.isFirstPageLoaded(sequentialCacheKeyId, sourceType));
            }, true);

        } catch (Exception e) {
            // Any exception from the transaction is logged, and whatever the holder contains is
            // returned. A failed lookup therefore yields empty unless a result was already set.
            log.error("Błąd podczas pobierania poprzedniego zadania. Przycisk przejścia zostanie zablokowany", e);
        }

        return optionalResultActivity.get();
    }

    /**
     * True whenever the paging service finds no successor, which includes an activity that has no
     * parent entry in the cache.
     */
    private boolean isLastItem(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity activity) {
        return !cachePagingService.next(sequentialCacheKeyId, sourceType, activity).isPresent();
    }

    /**
     * Does nothing once the last page is loaded or when the cache has no page index for the
     * activity. It asks for twice the page size from that index, so with pageSize 20 it asks for
     * 40 items. If only 15 come back (fewer than 20), the page is flagged as the last.
     */
    private void loadNextPage(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivityProvider provider, SequentialActivity currentActivity) {
        if (!cache.isLastPageLoaded(sequentialCacheKeyId, sourceType)) {
            cache.getCurrentPageIndex(sequentialCacheKeyId, sourceType, currentActivity).ifPresent(index -> {
                Integer pageSize = cache.getPageSize(sequentialCacheKeyId, sourceType);
                List<SequentialActivity> results = provider.provide(index, pageSize * 2);
                cache.cacheNextPage(sequentialCacheKeyId, sourceType, results, index, results.size() < pageSize);
            });
        }
    }

    private boolean shouldLoadPreviousPage(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity activity) {
        return !cache.isPreviousPageLoaded(sequentialCacheKeyId, sourceType, activity);
    }

    /**
     * The cache supplies both the start index and the limit. The fetched results are stored at
     * that same start index, and nothing happens when no boundary is found.
     */
    private void loadPreviousPage(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivityProvider provider, SequentialActivity sequentialActivity) {
        cache.findPreviousPageBoundary(sequentialCacheKeyId, sourceType, sequentialActivity).ifPresent(pageBoundary -> {
            final List<SequentialActivity> results = provider.provide(pageBoundary.getIndex(), pageBoundary.getLimit());
            cache.cachePreviousPage(sequentialCacheKeyId, sourceType, results, pageBoundary.getIndex());
        });
    }

    /**
     * Only an open activity can pass. Any exception from checkIfCanOpen counts as "cannot open",
     * while failures in fetching the activity itself propagate to the caller.
     */
    private boolean canOpen(SequentialActivity activity, String username, SharkTransaction transaction) {
        ActivityService activityService = ServiceFactory.getSharkActivityService();
        Activity activityDomain = activityService.getActivity(activity.getProcessId(), activity.getActivityId());
        ActivityState state = activityDomain.getState();
        if (ActivityState.isOpen(state)) {
            try {
                internalProcessService.checkIfCanOpen(transaction, username, activity.getProcessId(), activity.getActivityId());
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * The supplier runs only when the feature is licensed, so no cache or transaction work happens
     * without it.
     */
    private <T> T proceedIfFeatureExists(Supplier<T> supplier, T elseResult) {
        if (hasFeature()) {
            return supplier.get();
        }
        return elseResult;
    }
}
