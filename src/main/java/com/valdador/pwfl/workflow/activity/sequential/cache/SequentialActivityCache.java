/*
 * Keeps paged activity lists in memory, with one entry per key id and source type. Each entry
 * holds its pages in a sorted map keyed by start index, along with first and last page flags, a
 * page size, a provider for fetching more, and a recently visited activity. Callers first store a
 * page with cache or cacheResults. They then use the index lookups to work out which neighbouring
 * page to fetch, and store it with cacheNextPage or cachePreviousPage. Every public method
 * synchronizes on one monitor. Each hasKey check first drops entries not accessed for a day, and
 * get re-inserts the entry to refresh its access time.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.Value;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

@Service
public class SequentialActivityCache {
	
	/**
	 * Any object can serve as a monitor; keeping it private means only this class synchronizes on
	 * it.
	 */
	private final Object lock = new Object[0];
	
	/**
	 * Entries whose last access is older than this many days are removed by cleanupCache.
	 */
	private static final int MAX_EXPIRE_TIME_DAYS = 1;	
	/**
	 * A plain HashMap, so every read and write must happen while holding lock.
	 */
	private Map<SequentialCacheKey, SequentialCacheItem> cache = new HashMap<>();	
	
	public void cacheResults(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivityProvider provider, int start, int limit, List<SequentialActivity> sequentialActivities) {
		synchronized (lock) {
			Objects.requireNonNull(sourceType);
			Objects.requireNonNull(sequentialCacheKeyId);
			// A null list removes any entry for the key instead of caching anything.
			if (sequentialActivities!=null) {
				cachePrivate(sequentialCacheKeyId, sourceType, start, limit, provider, sequentialActivities);
			} else {
				cache.remove(SequentialCacheKey.of(sequentialCacheKeyId, sourceType));
			}	
		}			
	}
	
	public Boolean isCached(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType) {
		synchronized (lock) {
			return hasKey(SequentialCacheKey.of(sequentialCacheKeyId, sourceType));
		}		
	}	
	
	/**
	 * Unlike cacheResults it checks nothing for null, and a null activities list fails at
	 * activities.size() in cachePrivate.
	 */
	public void cache(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivityProvider provider, int start, int limit, List<SequentialActivity> activities) {
		synchronized (lock) {
			cachePrivate(sequentialCacheKeyId, sourceType, start, limit, provider, activities);
		}
	}
	
	private void cachePrivate(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, int start, int limit, SequentialActivityProvider provider, List<SequentialActivity> activities) {
		SequentialCacheKey sequentialCacheKey = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
		// A start of 0 always builds a fresh item, which discards pages cached earlier for this
		// key. A later page reuses the existing item and keeps its original provider, ignoring the
		// one passed in.
		SequentialCacheItem item = (cache.containsKey(sequentialCacheKey) && start != 0) ? cache.get(sequentialCacheKey) : new SequentialCacheItem(start, provider);
		if (start == 0) {
			item.setFirstPageLoaded(true);	// first page starts from index = 0
		}
		// For example, a limit of 10 with 7 activities marks the end, and a null provider also
		// marks it, since nothing could fetch more.
		if (activities.size() < limit || provider==null) {
			item.setLastPageLoaded(true);	// last page (no more activities to be fetched)
		}		
		item.getCachedActivities().put(start, activities);
		// The latest call's limit wins, and all later page arithmetic uses it.
		item.setPageSize(limit);
		
		// Putting the item back under the new key refreshes the last access time used by cleanupCache.
		cache.remove(sequentialCacheKey);
		cache.put(sequentialCacheKey, item);
	}

	/**
	 * Runs without expiry cleanup, and fails if nothing is cached for the
	 * key.
	 */
	public Integer getPageSize(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType) {
		synchronized (lock) {
			return get(SequentialCacheKey.of(sequentialCacheKeyId, sourceType)).getPageSize();
		}
	}
	
	public List<SequentialActivity> findActivities(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType) {
		synchronized (lock) {
			SequentialCacheKey key = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
			if (hasKey(key)) {
				return get(key).getActivities();
			}
			return new LinkedList<>();	// when there's no results
		}		
	}
	
	public Optional<SequentialActivity> findParentActivity(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity activity) {
		synchronized (lock) {
			SequentialCacheKey key = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
			if (hasKey(key)) {
				// Since matches also walks each cached activity's next chain, an activity found
				// only in a chain returns the head that leads to it.
				return get(key).getActivities().stream()
						.filter(item -> item.matches(activity))
						.findFirst();				
			}
			return Optional.empty();	// when nothing is cached for the key
		}		
	}	
	
	public void cacheNextActivity(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity currentActivity, SequentialActivity nextActivity) {
		synchronized (lock) {
			SequentialCacheKey key = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
			if(hasKey(key)) {
				
				get(key).getActivities().stream()
					.map(activity -> activity.findMatching(currentActivity))
					.filter(Optional::isPresent)
					.map(Optional::get)
					.forEach(activity -> activity.setNextActivity(nextActivity));
			}
		}		
	}
	
	public void invalidate(String sessionId) {
		synchronized (lock) {
			// Uses a substring match on the key id, so one session id can clear many keys. Keys
			// are collected first so removal does not change the map while its key set is being
			// streamed.
			cache.keySet().stream()
				.filter(key -> key.getId().contains(sessionId))
				.collect(Collectors.toList())
				.forEach(key -> cache.remove(key));
		}	
	}

	public void invalidate(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType) {
		synchronized (lock) {
			cache.remove(SequentialCacheKey.of(sequentialCacheKeyId, sourceType));
		}		
	}	
	
	public void markActivityAccepted(String processId, String activityId) {
		synchronized (lock) {
			// mark activity previously found in cache as accepted
			SequentialActivity acceptedActivity = new SequentialActivity(processId, activityId);
			// Searches the entries under every key, and within each head's chain marks only the
			// first activity whose ids match.
			cache.values().stream()
				.flatMap(sequentialCacheItem -> sequentialCacheItem.getActivities().stream())
				.map(activity -> activity.findMatching(acceptedActivity))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.forEach(item -> item.setAccepted(true));			
		}		
	}
	
	public Optional<SequentialActivityProvider> getProvider(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType) {
		synchronized (lock) {
			SequentialCacheKey key = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
			if (hasKey(key)) {
				// A stored null provider comes back as empty.
				return Optional.ofNullable(get(key).getSequentialActivityProvider());
			}
			return Optional.empty();			
		}		
	}
	
	public Optional<Integer> findNextPageStartIndex(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity sequentialActivity) {
		synchronized (lock) {
			SequentialCacheKey key = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
			if (hasKey(key)) {
				SequentialCacheItem cachedItem = get(key);
				int limit = cachedItem.getPageSize();				
				// Empty when the activity is stored in no page, which makes the whole result
				// empty.
				Optional<Integer> currentPageIndex = getCurrentPageIndex(cachedItem, sequentialActivity);
				// For example, an activity on the page starting at 20 with page size 10 gives 30.
				return currentPageIndex.map(index -> Math.toIntExact(index.intValue() + limit));
			}
			return Optional.empty();
		}		
	}

	public void cacheNextPage(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType,
			List<SequentialActivity> activities, Integer index, Boolean lastPageLoaded) {
		synchronized (lock) {
			SequentialCacheKey key = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
			if(hasKey(key)) {
				SequentialCacheItem cachedItem = get(key);
				List<SequentialActivity> cachedActivities = cachedItem.getActivities();
				// collect activities from the page that are not cached yet
				List<SequentialActivity> toCache = new ArrayList<>();
				// Matching covers each cached head and its next chain, so activities already
				// linked into a chain are not added again.
				activities.forEach(activity -> {
					Optional<SequentialActivity> matchingActivity = cachedActivities.stream()
							.filter(cachedActivity -> cachedActivity.matches(activity))
							.findFirst();
					if (!matchingActivity.isPresent()) {	// activity has not been cached previously
						toCache.add(activity);
					}
				});
				Integer pageSize = cachedItem.getPageSize();	
				if(toCache.isEmpty()) {
					// all activities already cached, do not fetch any more pages
					cachedItem.setLastPageLoaded(true);
					
				} else if (toCache.size() < pageSize) {
					// fewer new activities than a full page, so this is the last page
					cachedItem.getCachedActivities().put(index + pageSize, toCache);
					cachedItem.setLastPageLoaded(true);
					
				} else {
					// Activities beyond one page are dropped, and the caller's flag decides
					// whether more pages remain.
					cachedItem.getCachedActivities().put(index + pageSize, toCache.subList(0, pageSize));
					cachedItem.setLastPageLoaded(lastPageLoaded);
				}
			}
		}		
	}	
	
	public Optional<PageBoundary> findPreviousPageBoundary(SequentialCacheKeyId sequentialCacheKeyId,
			SequentialCacheSourceType sourceType, SequentialActivity sequentialActivity) {
		synchronized (lock) {
			SequentialCacheKey key = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
			if(hasKey(key)) {
				SequentialCacheItem cachedItem = get(key);
				int limit = cachedItem.getPageSize();	
				Optional<Integer> currentPageIndex = getCurrentPageIndex(cachedItem, sequentialActivity);				
				if(!currentPageIndex.isPresent()) {
					return Optional.empty();
				}				
				// For example, an activity on page 20 with limit 10 gives the boundary (10, 10).
				int index = currentPageIndex.get() - limit;
				if(index < 0) {
					// beginning of the queue reached
					PageBoundary pageBoundary = new PageBoundary(0, cachedItem.getMinCachedIndex());
					return Optional.of(pageBoundary);
					
				} else {
					PageBoundary pageBoundary = new PageBoundary(index, limit);
					return Optional.of(pageBoundary);
				}								
			}
			return Optional.empty();
		}
	}

	public boolean isPreviousPageLoaded(SequentialCacheKeyId sequentialCacheKeyId,
			SequentialCacheSourceType sourceType, SequentialActivity sequentialActivity) {
		synchronized (lock) {
			SequentialCacheKey key = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
			if (hasKey(key)) {
				SequentialCacheItem cachedItem = get(key);
				int limit = cachedItem.getPageSize();				
				Optional<Integer> currentPageIndex = getCurrentPageIndex(cachedItem, sequentialActivity);
				// An activity on page 0 has no previous page, and one found in no page is also
				// reported as loaded.
				if(currentPageIndex.isPresent() && currentPageIndex.get() != 0) {
					int index = currentPageIndex.get() - limit;
					// For example, current page 20 with limit 10 checks whether a page is stored
					// at 10.
					return cachedItem.getCachedActivities().containsKey(index);
				}
				return true;
			}
			return false;
		}		
	}	
	
	public void cachePreviousPage(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, List<SequentialActivity> activities, int index) {
		synchronized (lock) {
			SequentialCacheKey key = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
			if(hasKey(key)) {
				SequentialCacheItem cachedItem = get(key);
				TreeMap<Integer, List<SequentialActivity>> cachedActivities = cachedItem.getCachedActivities();
				// An existing page at this index is kept and the new list is ignored.
				if(!cachedActivities.containsKey(index)) {
					cachedActivities.put(index, activities);
				}
			}
		}
	}	
	
	public Boolean isLastPageLoaded(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType) {
		synchronized (lock) {
			SequentialCacheKey key = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
			if (hasKey(key)) {
				return get(key).getLastPageLoaded();
			}
			// With nothing cached for the key, this and isFirstPageLoaded both report true.
			return true;
		}		
	}
	
	public Boolean isFirstPageLoaded(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType) {
		synchronized (lock) {
			SequentialCacheKey key = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
			if (hasKey(key)) {
				return get(key).getFirstPageLoaded();
			}
			return true;
		}		
	}	
	
	private SequentialCacheItem get(SequentialCacheKey key) {
		SequentialCacheItem item = cache.get(key);
		if (item != null) {
			cache.remove(key);
			cache.put(key, item); // modify last access timestamp
		}
		return item;
	}
	
	private boolean hasKey(SequentialCacheKey key) {
		cleanupCache();			
		return cache.containsKey(key);		
	}	
	
	private void cleanupCache() {
		DateTime now = DateTime.now();
		DateTime maxTime = now.minusDays(MAX_EXPIRE_TIME_DAYS);
		// Keys are collected before removal so the map is not modified while its key set is being
		// streamed.
		cache.keySet().stream()
			.filter(key -> maxTime.isAfter(key.getLastAccessTime().getTime()))
			.collect(Collectors.toList()).forEach(key -> {
				cache.remove(key);				
			});
    }	
	
	private Optional<Integer> getCurrentPageIndex(SequentialCacheItem cachedItem, SequentialActivity sequentialActivity) {
		return cachedItem.getCachedActivities().entrySet().stream()
			.filter(entry -> entry.getValue().contains(sequentialActivity))
			.map(Map.Entry::getKey)
			.findFirst();
	}

	public Optional<Integer> getCurrentPageIndex(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity sequentialActivity) {
		synchronized (lock) {
			SequentialCacheKey key = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
			if (hasKey(key)) {
				SequentialCacheItem cachedItem = get(key);
				Optional<Integer> currentPageIndex = getCurrentPageIndex(cachedItem, sequentialActivity);
				return currentPageIndex.map(Math::toIntExact);
				
			}
			return Optional.empty();
		}		
	}
	
	/**
	 * Takes the same lock as most public methods here.
	 */
	public void cacheRecentlyVisitedActivity(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity sequentialActivity) {
		synchronized (lock) {
			// isActivityCached takes the same monitor again, which Java monitors allow. Only an
			// activity found in some page or its chains becomes the recently visited one.
			if (isActivityCached(sequentialCacheKeyId, sourceType, sequentialActivity)) {
				SequentialCacheKey key = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
				SequentialCacheItem cachedItem = get(key);
				cachedItem.setRecentlyVisitedActivity(sequentialActivity);	
			}
		}
	}

	public Optional<SequentialActivity> getRecentlyVisitedActivity(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType) {
		synchronized (lock) {
			SequentialCacheKey key = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
			if (hasKey(key)) {
				SequentialCacheItem cachedItem = get(key);
				return Optional.ofNullable(cachedItem.getRecentlyVisitedActivity());
			}
			return Optional.empty();
		}
	}
	
	public boolean isActivityCached(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity sequentialActivity) {
		synchronized (lock) {
			SequentialCacheKey key = SequentialCacheKey.of(sequentialCacheKeyId, sourceType);
			if (hasKey(key)) {
				// Uses matches, so activities reached only through next links also count as
				// cached.
				return get(key).getCachedActivities().entrySet().stream()
						.filter(entry -> entry.getValue().stream().anyMatch(entrySequentialActivity -> entrySequentialActivity.matches(sequentialActivity)))
						.map(Map.Entry::getKey)
						.findFirst()
						.isPresent();
			}
			return false;
		}
	}	
	
	/**
	 * Immutable start index and count of a range to fetch, returned by findPreviousPageBoundary.
	 */
	@Value
	public static class PageBoundary {
		Integer index;
		Integer limit;
	}
}
