/*
 * Counts failed login attempts per string key in an in-memory Guava cache, storing a list of
 * attempt timestamps for each key. Registering an attempt appends the current time and drops
 * entries older than the constructor's window in milliseconds. Reading returns the stored list's
 * size, and invalidating removes the key. Every access locks on the cache object so that a list's
 * read-modify-write is never interleaved, and a key untouched for an hour is also evicted by the
 * cache itself.
 */
package com.valdador.pwfl.administration.user.security;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public abstract class AbstractFailedLoginRegister {

    private Cache<String, List<Date>> failedLogginsCache;
    /**
     * Window in milliseconds: only attempts newer than now minus this value survive filtering.
     */
    private Long failedLoginsInvalidateTime;

    public AbstractFailedLoginRegister(Long failedLoginsInvalidateTime) {
        this.failedLoginsInvalidateTime = failedLoginsInvalidateTime;
        this.failedLogginsCache = CacheBuilder.newBuilder()
                .expireAfterAccess(1, TimeUnit.HOURS)
                .build();
    }

    /**
     * Returns 0 for an unknown or evicted key; the list is filtered only when an attempt is
     * registered.
     */
    public Integer getFailedLogginAttemptsCount(String id) {
        synchronized (failedLogginsCache) {
            List<Date> attempts = failedLogginsCache.getIfPresent(id);
            if (attempts == null) {
                return 0;
            } else {
                return attempts.size();
            }
        }
    }

    public void registerFailedLoginAttempt(String id) {
        synchronized (failedLogginsCache) {
            List<Date> attempts = failedLogginsCache.getIfPresent(id);
            if (attempts == null) {
                attempts = new LinkedList<>();
            }
            attempts.add(new Date());
            // Filtering runs after the add, so for any positive window the new attempt stays.
            attempts = filterExpiredAttempts(attempts);
            failedLogginsCache.put(id, attempts);
        }
    }

    private List<Date> filterExpiredAttempts(List<Date> attempts) {
        Long now = new Date().getTime();
        return attempts.stream()
                .filter(attemptTime -> attemptTime.getTime() > (now - failedLoginsInvalidateTime))
                .collect(Collectors.toCollection(LinkedList::new));
    }

    public void invalidateFailedLogins(String id) {
        synchronized (failedLogginsCache) {
            failedLogginsCache.invalidate(id);
        }
    }
}
