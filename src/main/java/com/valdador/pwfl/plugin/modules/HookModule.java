/*
 * Plugin module that links a plugin's @Hook-annotated beans to the shared HookRegistry. Init does
 * nothing. enable collects every annotated bean in the plugin's context and registers them under
 * the plugin key. disable invalidates that key's hooks, so the plugin's hooks are live only
 * between enable and disable.
 */
package com.valdador.pwfl.plugin.modules;

import com.valdador.plugin.framework.PluginContext;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.hook.annotation.Hook;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class HookModule extends ModuleSupport<Void> {

    public static final String NAME = "hook";

    @Autowired
    private HookRegistry hookRegistry;

    @Override
    protected void initModule() throws PluginsException {
        // No implementation
    }

    @Override
    public void enable() throws PluginsException {
        PluginContext context = getPlugin().getContext();
        // The lookup runs on each enable, so it sees whatever annotated beans the context holds at
        // that moment.
        Collection<Object> hooks = context.getBeansWithAnnotation(Hook.class).values();

        hookRegistry.registerPluginHooks(getPlugin().getKey(), hooks);
    }

    @Override
    public void disable() throws PluginsException {
        hookRegistry.invalidatePluginHooks(getPlugin().getKey());
    }
}
