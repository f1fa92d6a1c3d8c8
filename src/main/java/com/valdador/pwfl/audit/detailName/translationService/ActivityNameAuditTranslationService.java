/*
 * Builds the display name for an activity audit entry: the translated audit type, a colon and
 * space, then the activity's localized name. It reads the activity and process ids from the audit
 * parameters and strips their prefixes to get definition ids. It resolves the package id through a
 * one-hour cache that Shark's package manager fills, and the cache is created once after
 * injection. When no package is found, only the translated audit type is returned.
 */
package com.valdador.pwfl.audit.detailName.translationService;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.audit.AuditDtoCore;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ActivityNameAuditTranslationService {

    private final CacheFactory cacheFactory;
    private final AuditTypeTranslationService auditTypeTranslationService;
    /**
     * Maps a process id to its package id. An empty Optional records that no package was found, so
     * misses are cached as well.
     */
    private PlusWorkflowCache<String, Optional<String>> packageIdCache;
    @PostConstruct
    private void init() {
        // Entries expire one hour after being written. The load function asks the package manager
        // for the package holding the process id, keeps only its id, and wraps a null package as
        // empty.
        DefaultCacheConfig<String, Optional<String>> cacheConfig = DefaultCacheConfig
                .<String, Optional<String>>builder()
                .expireAfterWrite(Duration.ofHours(1))
                .loadFunction(key ->
                    Optional.ofNullable(SharkFunctions.getPackageManager().getPackageByProcessId(key))
                            .map(pack -> pack.getId())
                )
                .build();
        // Runs after injection, so cacheFactory is already set; formatName needs this cache to
        // exist before its first call.
        packageIdCache = cacheFactory.createCache(SystemCacheId.PACKAGE_ID_AUDIT_CACHE, cacheConfig);
    }

    @SneakyThrows
    public String formatName(AuditDtoCore auditDtoCore, Map<String, String> params, Locale locale) {
        String activityId;
        String processId;
        // Parameters arrive under two key spellings. The capitalised pair is read when ActivityId
        // is present, otherwise the lowercase pair.
        if (params.containsKey("ActivityId")) {
            activityId = params.get("ActivityId");
            processId = params.get("ProcessId");
        } else {
            activityId = params.get("activityId");
            processId = params.get("processId");
        }
        // activity id is prefixed with the process id, the process id with the package id
        String activityDefId = activityId.split(Pattern.quote(processId), 2)[1].substring(1);
        Optional<String> packageId = packageIdCache.get(processId);
        // Without a package no activity name can be looked up, so the name is just the translated
        // audit type.
        if (packageId.isEmpty()) {
            return auditTypeTranslationService.translateAuditType(auditDtoCore.getAuditType(), locale);
        }

        // Same stripping one level up: package pkg and process pkg_proc give proc.
        String processDefId = processId.split(packageId.get(), 2)[1].substring(1);
        if (processDefId == null || activityDefId == null) {
            return auditTypeTranslationService.translateAuditType(auditDtoCore.getAuditType(), locale);
        }

        // The audit type and the activity name are joined by ': '. The name comes from the
        // package, process and activity definition ids.
        return auditTypeTranslationService.translateAuditType(auditDtoCore.getAuditType(), locale) + ": " +
                PackageTranslationHelper.getActivityName(packageId.get(),processDefId,activityDefId);
    }
}
