/*
 * Counts failed login attempts per key in an in-memory cache, keeping a list of attempt timestamps
 * for each key. Registering an attempt appends the current time and drops timestamps older than
 * the subclass-supplied window before storing the list back. The cache also evicts a whole entry
 * one hour after its last write. Every read, write and invalidation locks on the cache instance,
 * so the read-modify-write sequence in registration is not interleaved between threads.
 */
package com.valdador.pwfl.administration.user.security;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;

import java.time.Duration;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractFailedLoggingRegister {

	/**
	 * Key to attempt timestamps. The lists are mutated in place, so they must only be touched
	 * while holding this object's monitor.
	 */
	private final PlusWorkflowCache<String, List<Date>> failedLogginsCache;

	/**
	 * Width of the sliding window in milliseconds. It is compared against Date.getTime()
	 * differences.
	 */
	protected Long failedLoginInvalidateTime;

	public AbstractFailedLoggingRegister(final SystemCacheId cacheId,
			final Long failedLoginsInvalidateTime, final CacheFactory cacheFactory) {
		this.failedLoginInvalidateTime = failedLoginsInvalidateTime;
		this.failedLogginsCache = cacheFactory.createCache(cacheId,
				DefaultCacheConfig.builder().expireAfterWrite(Duration.ofHours(1)).build());

	}

	/**
	 * Returns the size of the list as last stored. Timestamps are pruned only during registration,
	 * so this can include attempts older than the window that have not been removed yet.
	 */
	protected Integer getFailedLoggingAttemptsCount(String id) {
		synchronized (failedLogginsCache) {
			List<Date> attempts = failedLogginsCache.getIfPresent(id);
			if (attempts == null) {
				return 0;
			}
			return attempts.size();
		}
	}

	public void registerFailedLoginAttempt(String id) {
		synchronized (failedLogginsCache) {
			List<Date> attempts = failedLogginsCache.getIfPresent(id);
			if (attempts == null) {
				attempts = new LinkedList<>();
			}
			attempts.add(new Date());

			// The new attempt is added before filtering. It always survives, because its age is
			// zero, as long as the window is positive.
			attempts = filterExpiredAttempts(attempts);

			failedLogginsCache.put(id, attempts);
		}
	}

	private List<Date> filterExpiredAttempts(List<Date> attempts) {
		Long now = new Date().getTime();
		// An attempt is kept only if it is strictly newer than now minus the window. With a 300000
		// ms window, an attempt 299999 ms old stays and one exactly 300000 ms old is dropped.
		return attempts.stream().filter(attemptTime -> (attemptTime.getTime() > now - failedLoginInvalidateTime))
				.collect(Collectors.toCollection(LinkedList::new));
	}

	public void invalidateFailedLogins(String id) {
		synchronized (failedLogginsCache) {
			failedLogginsCache.invalidate(id);
		}
	}

}
