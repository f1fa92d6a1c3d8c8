/*
 * Collects, on each call, the modules of active plugins whose provided object is an instance of
 * the requested type, by walking the framework's plugins and the module list each OsgiPlugin
 * holds.
 */
package com.valdador.plugin.framework;

import com.valdador.plugin.framework.core.OsgiPlugin;
import com.valdador.plugin.framework.support.module.ModuleSupport;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The modules of the active plugins that provide an object of a given type.
 */
@Component
public class ModuleAccessor {

    private final PluginFramework pluginFramework;

    @Autowired
    public ModuleAccessor(@Lazy PluginFramework pluginFramework) {
        this.pluginFramework = pluginFramework;
    }

    @SuppressWarnings("unchecked")
    public <T> List<Module<T>> getModules(Class<T> type) {
        List<Module<T>> modules = new ArrayList<>();
        for (Plugin plugin : pluginFramework.getPlugins()) {
            if (!plugin.isActive() || !(plugin instanceof OsgiPlugin)) {
                continue;
            }
            for (ModuleSupport<?> module : ((OsgiPlugin) plugin).getModules()) {
                // A module whose object is null fails isInstance and is left out; the unchecked
                // cast below rests on this check.
                if (type.isInstance(module.getObject())) {
                    modules.add((Module<T>) module);
                }
            }
        }
        return modules;
    }
}
