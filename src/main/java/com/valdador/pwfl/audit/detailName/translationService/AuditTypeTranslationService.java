/*
 * Turns an audit type code into a locale-specific label and memoizes it for an hour per audit type
 * and locale pair. The cache is built once after injection, and AuditTypes supplies the
 * translation when it loads an entry. Every formatName service here calls translateAuditType for
 * the prefix of its name.
 */
package com.valdador.pwfl.audit.detailName.translationService;

import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;

import java.time.Duration;
import java.util.Locale;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class AuditTypeTranslationService {

    private final CacheFactory cacheFactory;
    private PlusWorkflowCache<TranslationCacheKey, String> translationCache;

    @PostConstruct
    private void init() {
        DefaultCacheConfig<TranslationCacheKey, String> cacheConfig = DefaultCacheConfig
                .<TranslationCacheKey, String>builder()
                .expireAfterWrite(Duration.ofHours(1))
                .loadFunction(key ->
                    AuditTypes.getTranslatedAuditType(key.auditType, key.locale)
                )
                .build();

        translationCache = cacheFactory.createCache(SystemCacheId.AUDIT_TYPE_NAME_CACHE, cacheConfig);
    }

    @SneakyThrows
    public String translateAuditType(String auditType, Locale locale) {
        // A new key on each call still finds cached entries, because @Data on the key class
        // generates equals and hashCode over both fields.
        return translationCache.get(new TranslationCacheKey(auditType, locale));
    }

    @Data
    @AllArgsConstructor
    private static class TranslationCacheKey {
        private String auditType;
        private Locale locale;
    }

}
