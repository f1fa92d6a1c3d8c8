package com.valdador.plugin.framework.support.module;

import com.valdador.plugin.framework.CompleteKey;
import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.config.ModuleDefinition;

/**
 * Base of plugin modules. The framework creates the module (autowired from the plugin context),
 * calls {@link #init(Plugin, ModuleDefinition)} once, then {@link #enable()} and {@link #disable()}
 * with the plugin.
 *
 * @param <T> type of the object the module provides
 */
public abstract class ModuleSupport<T> implements Module<T> {

    private Plugin plugin;
    private ModuleDefinition definition;

    public final void init(Plugin plugin, ModuleDefinition definition) throws PluginsException {
        this.plugin = plugin;
        this.definition = definition;
        initModule();
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public ModuleDefinition getDefinition() {
        return definition;
    }

    /**
     * The plugin's key with the module's "key" attribute.
     *
     * @throws IllegalArgumentException when the module definition has no key
     */
    public CompleteKey getKey() {
        return new CompleteKey(plugin.getKey(), definition.getKey());
    }

    /**
     * Object provided by the module; none by default.
     */
    public T getObject() {
        return null;
    }

    /**
     * Reads the module definition.
     */
    protected abstract void initModule() throws PluginsException;

    public void enable() throws PluginsException {
        // No implementation
    }

    public void disable() throws PluginsException {
        // No implementation
    }

}
