/*
 * Holds pending email MFA codes keyed by username in an in-memory cache built through the cache
 * factory. Entries expire five minutes after being written, and the getter exposes the same minute
 * count so the email can state it.
 */
package com.valdador.pwfl.administration.user.security.mfa.email;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;

import java.time.Duration;

import javax.annotation.PostConstruct;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class MFAEmailCodeCache {

    private final CacheFactory cacheFactory;
    private PlusWorkflowCache<String, String> codesCache;

    @Getter
    private final int expirationTimeInMinutes = 5;

    @PostConstruct
    private void init() {
        // Spring calls this once after construction, and every other method dereferences the
        // cache, so it must run first; the null check skips creation when a cache is already set.
        if (codesCache == null) {
            final InMemoryCacheConfig<String, String> cacheConfig = InMemoryCacheConfig.<String, String>builder()
                    .expireAfterWrite(Duration.ofMinutes(expirationTimeInMinutes))
                    .build();
            codesCache = cacheFactory.createInMemoryCache(SystemCacheId.MFA_CODE_CACHE, cacheConfig);
        }
    }

    public String getCodeForUser(String username) {
        return codesCache.getIfPresent(username);
    }

    public void invalidateCode(String username) {
        codesCache.invalidate(username);
    }

    public void cacheCodeForUser(String userName, String code) {
        // Called only after the code email has been sent, so the cache never holds a code the user
        // was not told.
        codesCache.put(userName, code);
    }
}
