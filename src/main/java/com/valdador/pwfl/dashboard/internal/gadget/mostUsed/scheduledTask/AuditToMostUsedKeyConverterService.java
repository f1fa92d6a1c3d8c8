/*
 * Turns one audit record into the grouping key used for usage counting: the audit type picks a
 * MostUsedType, and for process creation and view runs one value parsed from the audit's parameter
 * string becomes the key's param. The other supported types leave param null, so all such audits
 * of one user and type collapse into a single key.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.scheduledTask;

import com.valdador.pwfl.audit.AuditDtoCore;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.enums.MostUsedType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class AuditToMostUsedKeyConverterService {

    public MostUsedKey convert(AuditDtoCore auditDtoCore) {
        Map<String, String> params = getParams(auditDtoCore.getAuditParams());
        AuditTypes auditType = AuditTypes.getByName(auditDtoCore.getAuditType());
        String param = null;
        MostUsedType type = null;
        // Only the eight types listed in MostUsedAuditTypes have a case; any other type reaches
        // default and throws, which aborts the caller's whole run.
        switch (auditType) {
            case AUDIT_CREATE_PROCESS:
                // A missing processId entry yields a null param rather than an error.
                param = params.get("processId");
                type = MostUsedType.CREATE_PROCESS;
                break;
            case AUDIT_RUN_VIEW:
                param = params.get("viewId");
                type = MostUsedType.RUN_VIEW;
                break;
            case AUDIT_OPEN_USER_ACTIVITIES:
                type = MostUsedType.OPEN_USER_ACTIVITIES;
                break;
            case AUDIT_ENTER_CREATE_PROCESS_TAB:
                type = MostUsedType.PROCESS_TAB;
                break;
            case AUDIT_OPEN_ARCHIVE:
                type = MostUsedType.OPEN_ARCHIVE;
                break;
            case AUDIT_OPEN_DOCUMENT_CLASSES:
                type = MostUsedType.OPEN_DOCUMENT_CLASSES;
                break;
            case AUDIT_OPEN_LINKS:
                type = MostUsedType.OPEN_LINKS;
                break;
            case AUDIT_OPEN_VIEWS:
                type = MostUsedType.OPEN_VIEWS;
                break;
            default:
                throw new RuntimeException("Nieobsługiwany typ audytu");
        }

        return MostUsedKey.builder()
                .userId(auditDtoCore.getUserId())
                .type(type)
                .param(param)
                .build();
    }

    // Parses "key=value" pairs separated by "@AUDIT_PARAM@"; malformed pairs are skipped
    private Map<String, String> getParams(String param) {
        Map<String, String> values = new HashMap<>();
        if (StringUtils.isBlank(param)) {
            return values;
        }
        String[] strings = param.split("@AUDIT_PARAM@", -1);
        Arrays.stream(strings).forEach(s -> {
            // With limit -1, "a=" splits to ["a", ""] and is kept with an empty value, while
            // "a=b=c" gives three parts and is dropped.
            String[] paramsArray = s.split("=", -1);
            if (paramsArray.length == 2) {
                values.put(paramsArray[0], paramsArray[1]);
            }
        });
        return values;
    }
}
