/*
 * Names a process-creation audit entry as the translated audit type, a colon and space, and the
 * process name taken from the procesName parameter; unlike its siblings it keeps no cache of its
 * own.
 */
package com.valdador.pwfl.audit.detailName.translationService;

import com.valdador.pwfl.audit.AuditDtoCore;

import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class CreateProcessAuditTranslationService {

    private final AuditTypeTranslationService auditTypeTranslationService;
    public String formatName(AuditDtoCore auditDtoCore, Map<String, String> params, Locale locale) {
        return auditTypeTranslationService.translateAuditType(auditDtoCore.getAuditType(), locale) + ": " +
                params.get("procesName");
    }
}
