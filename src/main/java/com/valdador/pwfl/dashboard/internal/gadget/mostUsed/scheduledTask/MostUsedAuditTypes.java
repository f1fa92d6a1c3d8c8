/*
 * Fixed list of audit types the scheduled task requests from the audit service. Each has a case in
 * the converter, which throws on any other type, so adding one here needs a matching case there.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.scheduledTask;

import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Arrays;
import java.util.List;

public class MostUsedAuditTypes {

    public static final List<AuditTypes> auditTypes = Arrays.asList(
            AuditTypes.AUDIT_RUN_VIEW,
            AuditTypes.AUDIT_CREATE_PROCESS,
            AuditTypes.AUDIT_OPEN_USER_ACTIVITIES,
            AuditTypes.AUDIT_ENTER_CREATE_PROCESS_TAB,
            AuditTypes.AUDIT_OPEN_ARCHIVE,
            AuditTypes.AUDIT_OPEN_DOCUMENT_CLASSES,
            AuditTypes.AUDIT_OPEN_LINKS,
            AuditTypes.AUDIT_OPEN_VIEWS
    );
}
