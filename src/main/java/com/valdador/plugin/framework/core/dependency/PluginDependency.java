/*
 * Records that a plugin needs another plugin by key, together with the framework through which the
 * required plugin can be looked up; Lombok generates a getter for each field.
 */
package com.valdador.plugin.framework.core.dependency;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;

import lombok.Getter;

/**
 * A plugin requires another plugin (by key).
 */
@Getter
public class PluginDependency {

    private final Plugin plugin;
    private final String requiredPluginKey;
    private final PluginFramework framework;

    public PluginDependency(Plugin plugin, String requiredPluginKey, PluginFramework framework) {
        this.plugin = plugin;
        this.requiredPluginKey = requiredPluginKey;
        this.framework = framework;
    }

}
