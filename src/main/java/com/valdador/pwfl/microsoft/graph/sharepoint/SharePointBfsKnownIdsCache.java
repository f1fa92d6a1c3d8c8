package com.valdador.pwfl.microsoft.graph.sharepoint;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Per-session cache of {@code id} values delivered by a completed SharePoint BFS expansion.
 * <p>
 * The orphan expansion may run in parallel with BFS. Call
 * {@link #awaitTakeAndClear(String, String, String, Duration)} so the orphan handler waits for the
 * matching BFS {@link #put} instead of using an empty exclusion set (which would duplicate files
 * already present in BFS).
 * <p>
 * Cache is in-memory and expires after {@link #DEFAULT_TTL} from write.
 * A session registers {@link #begin} when BFS starts; {@link #put} publishes the IDs and wakes
 * any {@link #awaitTakeAndClear} callers.
 */
@Component
@RequiredArgsConstructor
public class SharePointBfsKnownIdsCache {

    /**
     * Entries expire five minutes after write, so an orphan expander that never takes its IDs does
     * not keep them.
     */
    static final Duration DEFAULT_TTL = Duration.ofMinutes(5);

    /** Default maximum wait for BFS IDs. */
    public static final Duration DEFAULT_AWAIT_TIMEOUT = DEFAULT_TTL;

    /**
     * At most 500 sessions are held; beyond that the cache may evict entries before they are
     * taken.
     */
    private static final long MAXIMUM_SIZE = 500;

    private final CacheFactory cacheFactory;

    private PlusWorkflowCache<String, Set<String>> knownIdsCache;

    /** Cache key → future completed when BFS IDs are stored (or the session completed without IDs). */
    private final ConcurrentHashMap<String, CompletableFuture<Set<String>>> inFlight = new ConcurrentHashMap<>();

    @PostConstruct
    void init() {
        init(DEFAULT_TTL);
    }

    void init(Duration expireAfterWrite) {
        InMemoryCacheConfig<String, Set<String>> cacheConfig = InMemoryCacheConfig.<String, Set<String>>builder()
                .expireAfterWrite(expireAfterWrite)
                .maximumSize(MAXIMUM_SIZE)
                .build();
        knownIdsCache = cacheFactory.createInMemoryCache(
                SystemCacheId.SHAREPOINT_BFS_KNOWN_IDS_CACHE,
                cacheConfig);
    }

    /** Registers a BFS session; orphan expansion may wait until {@link #put} or {@link #fail}. */
    public void begin(String sharePointUserId, String driveId, String rootFolderId) {
        String key = cacheKey(sharePointUserId, driveId, rootFolderId);
        if (key == null) {
            return;
        }
        // An unfinished future is kept so callers already waiting on it are not orphaned; a
        // finished one is replaced for the new run.
        inFlight.compute(key, (ignored, existing) -> {
            if (existing != null && !existing.isDone()) {
                return existing;
            }
            return new CompletableFuture<>();
        });
    }

    public void put(String sharePointUserId, String driveId, String rootFolderId, Set<String> knownIds) {
        String key = cacheKey(sharePointUserId, driveId, rootFolderId);
        if (key == null || knownIds == null) {
            return;
        }
        // The copy is stored, so later changes to the caller's set do not reach the cache or the
        // waiters.
        Set<String> copy = Set.copyOf(knownIds);
        knownIdsCache.put(key, copy);
        // If a waiter registered first, its future is completed in place; the entry is then
        // removed and the bounded cache alone holds the result.
        inFlight.compute(key, (ignored, existing) -> {
            if (existing != null && !existing.isDone()) {
                existing.complete(copy);
            }
            return null;
        });
    }

    /** Marks a BFS session as finished without IDs so waiting orphan expanders stop blocking. */
    public void fail(String sharePointUserId, String driveId, String rootFolderId) {
        String key = cacheKey(sharePointUserId, driveId, rootFolderId);
        if (key == null) {
            return;
        }
        // Completing with null tells waiters that BFS produced no IDs, and they return empty
        // instead of waiting for the timeout.
        CompletableFuture<Set<String>> future = inFlight.remove(key);
        if (future != null) {
            future.complete(null);
        }
    }

    /** One-shot read-and-remove for session/key when BFS has already finished. */
    public Optional<Set<String>> takeAndClear(String sharePointUserId, String driveId, String rootFolderId) {
        String key = cacheKey(sharePointUserId, driveId, rootFolderId);
        if (key == null) {
            return Optional.empty();
        }
        // The read and the invalidate run under one lock, so two callers cannot both take the same
        // set.
        synchronized (this) {
            Set<String> knownIds = knownIdsCache.getIfPresent(key);
            if (knownIds == null) {
                return Optional.empty();
            }
            knownIdsCache.invalidate(key);
            inFlight.remove(key);
            return Optional.of(knownIds);
        }
    }

    /**
     * Waits for a parallel BFS expansion of the same user/drive/root to finish and returns its IDs once.
     *
     * @param timeout maximum wait; {@code null} uses {@link #DEFAULT_AWAIT_TIMEOUT}
     * @return known IDs for orphan dedup, or empty if BFS produced no IDs, failed, or timed out
     */
    public Optional<Set<String>> awaitTakeAndClear(
            String sharePointUserId,
            String driveId,
            String rootFolderId,
            Duration timeout) {
        String key = cacheKey(sharePointUserId, driveId, rootFolderId);
        if (key == null) {
            return Optional.empty();
        }

        Optional<Set<String>> alreadyReady = takeAndClear(sharePointUserId, driveId, rootFolderId);
        if (alreadyReady.isPresent()) {
            return alreadyReady;
        }

        Duration effectiveTimeout = timeout != null ? timeout : DEFAULT_AWAIT_TIMEOUT;
        // The future is registered before the second read, so a put that lands after this point
        // completes it.
        CompletableFuture<Set<String>> future = ensureInFlight(key);

        // Second read closes the race: BFS may have published IDs between the first read and
        // registering this orphan future.
        alreadyReady = takeAndClear(sharePointUserId, driveId, rootFolderId);
        if (alreadyReady.isPresent()) {
            return alreadyReady;
        }

        try {
            Set<String> knownIds = future.get(effectiveTimeout.toMillis(), TimeUnit.MILLISECONDS);
            // Removes the entry only if it is still this future, so a newer session registered by
            // begin is kept.
            inFlight.remove(key, future);
            if (knownIds == null) {
                return Optional.empty();
            }
            synchronized (this) {
                // The cached copy is dropped as well, so the set is handed out once.
                knownIdsCache.invalidate(key);
            }
            return Optional.of(knownIds);
        } catch (TimeoutException e) {
            // The entry is removed only if it is still this unfinished future, so a result that
            // arrived meanwhile is kept.
            inFlight.computeIfPresent(key, (ignored, existing) ->
                    existing == future && !existing.isDone() ? null : existing);
            return Optional.empty();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private CompletableFuture<Set<String>> ensureInFlight(String key) {
        return inFlight.compute(key, (ignored, existing) -> {
            if (existing != null && !existing.isDone()) {
                return existing;
            }
            // A completed future holding IDs is reused so the waiter gets them at once; one
            // completed with null is replaced.
            if (existing != null && existing.isDone() && existing.getNow(null) != null) {
                return existing;
            }
            return new CompletableFuture<>();
        });
    }

    /**
     * Returns null when any part is blank; every public method then does nothing or returns empty.
     */
    private static String cacheKey(String sharePointUserId, String driveId, String rootFolderId) {
        if (StringUtils.isAnyBlank(sharePointUserId, driveId, rootFolderId)) {
            return null;
        }
        // Example: "u1", "d1", "r1" gives "u1|d1|r1". A "|" inside a part can make two different
        // triples give the same key.
        return sharePointUserId + "|" + driveId + "|" + rootFolderId;
    }
}
