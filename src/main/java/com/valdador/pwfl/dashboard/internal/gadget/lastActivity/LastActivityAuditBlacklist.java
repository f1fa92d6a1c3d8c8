/*
 * Holds a fixed list of audit type names, grouped as dashboard, security and task entries; going
 * by its package, it serves the last-activity gadget.
 */
package com.valdador.pwfl.dashboard.internal.gadget.lastActivity;

import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Arrays;
import java.util.List;

public class LastActivityAuditBlacklist {
     /**
      * Entries are the enum constants' name() strings, so any membership check against this list
      * must compare names, not AuditTypes values. Arrays.asList returns a fixed-size list, so add
      * or remove throws UnsupportedOperationException.
      */
     public static final List<String> BLACKLISTED_AUDITS = Arrays.asList(
             // dashboard
             AuditTypes.AUDIT_GADGET_LOADING.name(),
             AuditTypes.AUDIT_DASHBOARD_LOADED.name(),

             // security
             AuditTypes.AUDIT_LOG_IN.name(),
             AuditTypes.AUDIT_LOG_IN.name(),
             AuditTypes.AUDIT_LOG_IN_API.name(),
             AuditTypes.AUDIT_LOG_IN_UNIVERSAL_PASSWORD.name(),
             AuditTypes.AUDIT_LOG_IN_API_UNIVERSAL_PASSWORD.name(),
             AuditTypes.AUDIT_LOG_OUT.name(),
             AuditTypes.AUDIT_AUTO_LOG_IN.name(),
             AuditTypes.AUDIT_AUTO_LOG_OUT.name(),
             AuditTypes.AUDIT_AUTOMATIC_LOGOUT.name(),

             // tasks
             AuditTypes.AUDIT_OPEN_USER_ACTIVITIES.name(),
             AuditTypes.AUDIT_OPEN_USER_FINISHED_ACTIVITIES.name(),
             AuditTypes.AUDIT_SEARCH_ACTIVITIES.name(),
             AuditTypes.AUDIT_OPEN_ACTIVITY.name(),
             AuditTypes.AUDIT_SEARCH_PROCESSES_OR_ACTIVITIES.name()
     );
}
