/*
 * Checks, when the module is enabled, that a required version is met, either by the running system
 * or by another plugin, and throws when it is not. The module definition supplies the version, the
 * type and, for plugins, the key. initModule reads nothing, so all work happens in enable. For
 * type plugin it also registers a dependency on the required plugin before checking that this
 * plugin is present, active and new enough.
 */
package com.valdador.pwfl.plugin.modules;

import com.valdador.plugin.framework.MigratedPlugin;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.core.OsgiPlugin;
import com.valdador.plugin.framework.core.dependency.PluginDependency;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.SystemVersion;
import com.valdador.pwfl.plugin.modules.exception.InsufficientPluginVersionException;
import com.valdador.pwfl.plugin.modules.exception.InsufficientSystemVersionException;
import com.valdador.pwfl.plugin.modules.exception.RequiredPluginNotAvailableException;
import com.valdador.pwfl.util.VersionVerifier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ResourceVersionVerifierModule extends ModuleSupport<Void> {

    public static final String NAME = "require";
    private static final String DEFAULT_TYPE = "system";

    @Autowired
    private PluginFramework framework;

    @Override
    protected void initModule() throws PluginsException {
    }

    @Override
    public void enable() {
        final String requiredVersion = ModuleHelper.getAttribute("version", getDefinition());
        // Any version containing SNAPSHOT, such as 2.1.0-SNAPSHOT, is rejected before the type is
        // read, for both system and plugin checks.
        if (requiredVersion.contains("SNAPSHOT")) {
            throw new InvalidPluginException("Required version must be a tag, not snapshot.");
        }

        final String type = getType();
        if (isSystemRequired(type)) {
            // The required version is passed first and the running system version second.
            if (!VersionVerifier.isVersionSufficient(requiredVersion, SystemVersion.getVersion())) {
                throw new InsufficientSystemVersionException(SystemVersion.getVersion(), requiredVersion);
            }
        } else if (isPluginRequired(type)) {
            String requiredPluginKey = ModuleHelper.getAttribute("key", getDefinition());
            // Keys contained in MigratedPlugin return early, so no dependency is registered and no
            // presence or version check runs.
            if (MigratedPlugin.contains(requiredPluginKey)) {
                return;
            }
            // The owning plugin must be an OsgiPlugin for this cast to succeed. The dependency is
            // registered before the availability check, so it stays registered even when the
            // checks below throw.
            OsgiPlugin plugin = (OsgiPlugin) getPlugin();
            plugin.registerDependency(new PluginDependency(plugin, requiredPluginKey, framework));
            Plugin requiredPlugin = framework.getPlugin(requiredPluginKey);

            // A plugin that is installed but not active fails the same way as one that is missing.
            if (requiredPlugin == null || !requiredPlugin.isActive()) {
                throw new RequiredPluginNotAvailableException(requiredPluginKey, requiredVersion);
            }
            if (!VersionVerifier.isVersionSufficient(requiredVersion, requiredPlugin.getVersion())) {
                throw new InsufficientPluginVersionException(requiredPlugin, requiredVersion);
            }

        } else {
            // Type matching is exact and case-sensitive, so a value such as System or library ends
            // here.
            throw new InvalidPluginException("Not supported value of attribute 'type' in require module.");
        }
    }

    private String getType() {
        final String type = ModuleHelper.getAttribute("type", getDefinition(), true);
        // A null or blank type defaults to system, so a require element without a type checks the
        // system version.
        return StringUtils.isNotBlank(type) ? type : DEFAULT_TYPE;
    }

    private boolean isSystemRequired(String type) {
        return DEFAULT_TYPE.equals(type);
    }

    private boolean isPluginRequired(String type) {
        return "plugin".equals(type);
    }
}
