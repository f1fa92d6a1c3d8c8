/*
 * Builds the display name for a view-detail audit entry: the translated audit type, then the
 * view's localized name. The view id comes from the audit parameters. Its name is looked up
 * through ViewService and cached for an hour per view id and locale pair. If the lookup fails or
 * returns null, the raw view id is used as the name, and a blank view id leaves out the name
 * entirely.
 */
package com.valdador.pwfl.audit.detailName.translationService;

import com.valdador.pwfl.audit.AuditDtoCore;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.view.ViewService;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ViewDetailAuditTranslationService {

    private final CacheFactory cacheFactory;
    private final ViewService viewService;
    private final AuditTypeTranslationService auditTypeTranslationService;
    private PlusWorkflowCache<TranslationCacheKey, String> nameCache;


    @PostConstruct
    private void init() {
        DefaultCacheConfig<TranslationCacheKey, String> cacheConfig = DefaultCacheConfig
                .<TranslationCacheKey, String>builder()
                .expireAfterWrite(Duration.ofHours(1))
                .loadFunction(key -> {
                    try {
                        // Long.valueOf throws for a non-numeric id. The catch below turns that,
                        // like any ViewService failure, into the raw id, so loading never fails.
                        String translatedName = viewService.getViewTranslation(
                                Long.valueOf(key.viewId), TranslatedFieldType.NAME, key.locale);
                        if(translatedName != null) {
                            return translatedName;
                        } else {
                            return key.viewId;
                        }
                    } catch (Exception e) {
                        return key.viewId;
                    }
                })
                .build();

        nameCache = cacheFactory.createCache(SystemCacheId.VIEW_DETAIL_AUDIT_NAME_CACHE, cacheConfig);
    }

    @SneakyThrows
    public String formatName(AuditDtoCore auditDtoCore, Map<String, String> params, Locale locale) {
        String viewId = params.get("viewId");

        // Blank covers null, empty and whitespace-only ids. In that case only the translated type
        // is returned, with no trailing colon.
        if(StringUtils.isBlank(viewId)) {
            return auditTypeTranslationService.translateAuditType(auditDtoCore.getAuditType(), locale);
        }

        // Example: viewId 42 with no stored translation is cached as 42. The result is then the
        // translated type, ': ' and 42.
        String viewName = nameCache.get(new TranslationCacheKey(viewId, locale));
        return auditTypeTranslationService.translateAuditType(auditDtoCore.getAuditType(), locale) + ": " +
                viewName;
    }

    @Data
    @AllArgsConstructor
    private static class TranslationCacheKey {
        private String viewId;
        private Locale locale;
    }

}
