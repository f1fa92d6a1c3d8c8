/*
 * Reports plugin health from the framework's plugin list. A plugin counts as broken only when it
 * is not ACTIVE and has a non-blank startup error message. Any broken plugin turns the status from
 * UP to WARNING, and an exception anywhere in the check gives DOWN with its message. Basic mode
 * returns the status alone, while detailed mode also lists every plugin and the broken ones.
 */
package com.valdador.pwfl.health.indicator;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.health.HealthStatusEnum;
import com.valdador.pwfl.health.dto.PluginsHealth;
import com.valdador.pwfl.health.dto.PluginsHealth.PluginInfo;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PluginsHealthIndicator {

    @Autowired
    private PluginFramework framework;

    public PluginsHealth check(boolean basic) {
        try {
            // A non-ACTIVE plugin whose startup message is null or blank is not counted as broken,
            // so it leaves the status at UP.
            Collection<Plugin> brokenPlugins = framework.getPlugins().stream()
                .filter(plugin -> plugin.getState() != Plugin.PluginState.ACTIVE && StringUtils.isNotBlank(plugin.getSystemStartupErrorMessage()))
                .collect(Collectors.toList());
            boolean allStarted = brokenPlugins.isEmpty();

            HealthStatusEnum status = allStarted ? HealthStatusEnum.UP : HealthStatusEnum.WARNING;

            if (basic) {
                return PluginsHealth.builder()
                    .status(status)
                    .build();
            }

            List<PluginInfo> plugins = getPluginsInfo(framework.getPlugins());
            List<PluginInfo> brokenPluginsInfo = getPluginsInfo(brokenPlugins);

            return PluginsHealth.builder()
                .status(status)
                .plugins(plugins)
                .brokenPlugins(brokenPluginsInfo)
                .build();
        } catch (Exception e) {
            log.error("Plugin health check failed", e);
            return PluginsHealth.builder()
                .status(HealthStatusEnum.DOWN)
                .error(e.getMessage())
                .build();
        }
    }

    private List<PluginInfo> getPluginsInfo(Collection<Plugin> plugins) {
        // A plugin with a null state makes toString throw here, and check reports that as DOWN.
        return plugins.stream().map(plugin -> PluginInfo.builder()
            .name(plugin.getName())
            .key(plugin.getKey())
            .version(plugin.getVersion())
            .status(plugin.getState().toString())
            .build()).collect(Collectors.toList());
    }
}
