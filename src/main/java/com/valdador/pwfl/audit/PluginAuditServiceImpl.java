/*
 * Spring service, also registered for the plugin framework's Provides annotation as
 * PluginAuditService, that merges the audit maps of every provider in the injected
 * PluginAuditRegistry into one map.
 */
package com.valdador.pwfl.audit;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.plugin.modules.audit.PluginAuditRegistry;

import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Provides(PluginAuditService.class)
public class PluginAuditServiceImpl implements PluginAuditService {

    @Autowired
    private PluginAuditRegistry registry;

    @Override
    public Map<String, String> getAllPluginAudits() {
        // Definitions whose provider returns a null map are skipped; Collectors.toMap throws
        // IllegalStateException when two providers share a key and NullPointerException on a null
        // value.
        return registry.getAll()
                .stream()
                .filter(definition -> definition.getProvider().getPluginAudits() != null)
                .flatMap(definition -> definition.getProvider().getPluginAudits().entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
