/*
 * Contract for one string-to-string map of all plugin audit entries.
 */
package com.valdador.pwfl.audit;

import java.util.Map;

public interface PluginAuditService {
    Map<String, String> getAllPluginAudits();
}
