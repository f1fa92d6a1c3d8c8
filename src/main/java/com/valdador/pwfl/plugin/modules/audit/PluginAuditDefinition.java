/*
 * Mutable pairing of a plugin key with the audit provider that PluginAuditModule registers for it.
 */
package com.valdador.pwfl.plugin.modules.audit;

import com.valdador.pwfl.audit.plugin.PluginAuditProvider;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PluginAuditDefinition {
    private String pluginId;
    private PluginAuditProvider provider;
}
