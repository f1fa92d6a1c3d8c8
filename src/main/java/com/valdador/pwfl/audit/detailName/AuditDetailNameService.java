/*
 * Builds a localized display name for an audit record. The record's parameter string is parsed
 * into an ordered key/value map, then known audit types go to a type-specific translation service
 * and all other names to the generic audit-type translation. The locale comes from Spring's
 * LocaleContextHolder for the current thread. An exception thrown during parsing or formatting is
 * logged and answered with the generic translation instead.
 */
package com.valdador.pwfl.audit.detailName;

import com.valdador.pwfl.audit.AuditDtoCore;
import com.valdador.pwfl.audit.detailName.translationService.ActivityNameAuditTranslationService;
import com.valdador.pwfl.audit.detailName.translationService.AuditTypeTranslationService;
import com.valdador.pwfl.audit.detailName.translationService.CreateProcessAuditTranslationService;
import com.valdador.pwfl.audit.detailName.translationService.ViewDetailAuditTranslationService;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class AuditDetailNameService {

    private final AuditTypeTranslationService auditTypeTranslationService;
    private final ActivityNameAuditTranslationService activityNameAuditTranslationService;
    private final ViewDetailAuditTranslationService viewDetailAuditTranslationService;
    private final CreateProcessAuditTranslationService createProcessAuditTranslationService;

    public String getAuditDetailName(AuditDtoCore audit) {
        // Read before the try block so the catch branch can reuse it for its fallback.
        Locale locale = LocaleContextHolder.getLocale();
        try {
            // LinkedHashMap keeps parameters in their original order; a repeated key keeps its
            // first position but takes the last value.
            HashMap<String, String> params = new LinkedHashMap<>();
            // A null parameter string becomes empty, which splits into one empty entry and so
            // stores an empty key with an empty value.
            String[] tab = StringUtils.defaultString(audit.getAuditParams()).split("@AUDIT_PARAM@");
            for (String key : tab) {
                // Only the first '=' separates key from value and limit -1 keeps trailing empty
                // parts, so "expr=x=1=" gives key "expr" and value "x=1=" through joinTabValue.
                String[] equalSplit = key.split("=", -1);
                params.put(equalSplit[0], joinTabValue(equalSplit, "="));
            }
            // isValidEnum returns false for null or unknown names, so getByName below only
            // receives valid constant names.
            if (!EnumUtils.isValidEnum(AuditTypes.class, audit.getAuditType())) {
                return auditTypeTranslationService.translateAuditType(audit.getAuditType(), locale);
            }
            AuditTypes auditType = AuditTypes.getByName(audit.getAuditType());
            switch (auditType) {
                case AUDIT_CREATE_PROCESS:
                    return createProcessAuditTranslationService.formatName(audit, params, locale);
                case AUDIT_RUN_VIEW:
                case AUDIT_SAVE_VIEW:
                case AUDIT_DELETE_VIEW:
                    return viewDetailAuditTranslationService.formatName(audit, params, locale);
                case AUDIT_SAVE_ACTIVITY:
                case AUDIT_ACCEPT_ACTIVITY:
                case AUDIT_VALIDATE_ACTIVITY:
                case AUDIT_SUSPEND_ACTIVITY:
                case AUDIT_ABORT_ACTIVITY:
                case AUDIT_RESUME_ACTIVITY:
                    return activityNameAuditTranslationService.formatName(audit, params, locale);
                // Known constants with no dedicated formatter use the generic translation.
                default:
                    return auditTypeTranslationService.translateAuditType(audit.getAuditType(), locale);
            }
        } catch (Exception e) {
            log.error("Błąd podczas pobierania nazwy audytu", e);
            return auditTypeTranslationService.translateAuditType(audit.getAuditType(), locale);
        }
    }

    /**
     * Rejoins every element after index 0 with the mark, e.g. ["a","b","c"] with "=" gives "b=c";
     * arrays of length 0 or 1 give an empty string.
     */
    public static String joinTabValue(String[] tab, String mark) {
        StringBuilder buf = new StringBuilder("");
        for (int i = 1; i < tab.length; i++) {
            buf.append(tab[i]);
            if (i < tab.length - 1) {
                buf.append(mark);
            }
        }
        return buf.toString();
    }
}
