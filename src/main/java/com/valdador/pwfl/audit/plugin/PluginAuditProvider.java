package com.valdador.pwfl.audit.plugin;

import java.util.Map;

/**
 * Implemented by a plugin class named in the plugin's audit module: the audit entry types the
 * plugin writes, by key, with their names shown in the audit.
 */
public interface PluginAuditProvider {

    /**
     * Audit types of the plugin (key - name); null when it has none.
     */
    Map<String, String> getPluginAudits();
}
