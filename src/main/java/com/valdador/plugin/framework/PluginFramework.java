/*
 * Keeps the installed plugins by key and drives their lifecycle. Installing registers a plugin and
 * starts it at once. Starting builds a PluginContext under the host context, runs the host's
 * PluginProcessorSupport beans around module creation, context refresh and module enabling, and on
 * any exception rolls back and marks the plugin FAILED. Module types are resolved once, on first
 * need, from the host's ModulesOverride and ModuleRegistrar beans, with overrides taking
 * precedence. Stopping reverses starting for an active plugin.
 */
package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.ModuleDefinition;
import com.valdador.plugin.framework.core.OsgiPlugin;
import com.valdador.plugin.framework.support.PluginContextBuilder;
import com.valdador.plugin.framework.support.module.ModuleRegistrar;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.plugin.framework.support.processor.PluginProcessorSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * The plugins known to the host and their lifecycle: a plugin is started by creating its context,
 * its modules (by the module types the host registers) and enabling them; a failure leaves it
 * FAILED with the reason.
 */
@Slf4j
@Component
public class PluginFramework {

    private final ApplicationContext hostContext;
    private final Map<String, OsgiPlugin> plugins = new ConcurrentHashMap<>();
    private final ModuleFactory moduleFactory = new ModuleFactory();
    /**
     * Volatile, so a thread that reads true also sees every registration made before the flag was
     * set.
     */
    private volatile boolean modulesRegistered;

    @Autowired
    public PluginFramework(ApplicationContext hostContext) {
        this.hostContext = hostContext;
    }

    public Collection<Plugin> getPlugins() {
        // Copies the values, so callers get a read-only snapshot that does not change as plugins
        // are installed.
        return Collections.unmodifiableCollection(new ArrayList<>(plugins.values()));
    }

    /**
     * The plugin of the key, or null when none is installed.
     */
    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    /**
     * Whether the plugin of the key is installed and active.
     */
    public boolean isActive(String key) {
        Plugin plugin = plugins.get(key);
        return plugin != null && plugin.isActive();
    }

    /**
     * Installs and starts the plugin; plugins listed in {@link MigratedPlugin} are skipped.
     */
    public void install(OsgiPlugin plugin) {
        // Migrated keys are never stored, so getPlugin returns null and isActive false for them.
        if (MigratedPlugin.contains(plugin.getKey())) {
            log.warn("Plugin {} was migrated to the system, it is not started", plugin.getKey());
            return;
        }
        // Stored before starting, so a plugin that fails still stays listed, in state FAILED.
        plugins.put(plugin.getKey(), plugin);
        start(plugin);
    }

    private void start(OsgiPlugin plugin) {
        plugin.setState(Plugin.PluginState.STARTING);
        // Records only modules whose enable() returned, so the rollback disables exactly those.
        List<ModuleSupport<?>> enabled = new ArrayList<>();
        try {
            PluginContext context = new PluginContext(hostContext, plugin.getClassLoader());
            // Set right away, so a failure in the steps below still finds the context to close.
            plugin.setContext(context);
            for (PluginProcessorSupport processor : hostContext.getBeansOfType(PluginProcessorSupport.class).values()) {
                processor.processBeforeInitialization(plugin);
            }
            // Modules are created, and may add to the context as PluginContextBuilder, before
            // refresh, since the bean definitions must be in place when the context is refreshed.
            for (ModuleDefinition definition : plugin.getPluginDescriptor().getModules()) {
                ModuleSupport<?> module = getModuleFactory().createModule(plugin, definition);
                if (module instanceof PluginContextBuilder) {
                    ((PluginContextBuilder) module).buildContext(context);
                }
                plugin.getModules().add(module);
            }
            context.refresh();
            for (ModuleSupport<?> module : plugin.getModules()) {
                module.enable();
                enabled.add(module);
            }
            // Runs only after every module is enabled; the state turns ACTIVE only once all
            // processors return.
            for (PluginProcessorSupport processor : hostContext.getBeansOfType(PluginProcessorSupport.class).values()) {
                processor.processAfterInitialization(plugin);
            }
            plugin.setState(Plugin.PluginState.ACTIVE);
            log.info("Plugin {} started", plugin);
        } catch (Exception e) {
            log.error("Plugin {} could not be started", plugin.getKey(), e);
            // Errors are logged per module, so one failing disable does not keep the others from
            // being disabled.
            for (ModuleSupport<?> module : enabled) {
                try {
                    module.disable();
                } catch (Exception ex) {
                    log.error("Module {} of plugin {} could not be disabled", module.getDefinition(), plugin.getKey(), ex);
                }
            }
            if (plugin.getContext() != null) {
                try {
                    plugin.getContext().close();
                } catch (Exception ex) {
                    log.error("Context of plugin {} could not be closed", plugin.getKey(), ex);
                }
            }
            // The exception's message becomes the startup error; it is null for exceptions without
            // a message.
            plugin.setSystemStartupErrorMessage(e.getMessage());
            plugin.setState(Plugin.PluginState.FAILED);
        }
    }

    /**
     * Disables the plugin's modules and closes its context.
     */
    public void stop(String key) {
        OsgiPlugin plugin = plugins.get(key);
        // Returns quietly for unknown keys and for plugins that are not ACTIVE, such as FAILED
        // ones, whose cleanup already ran in start.
        if (plugin == null || !plugin.isActive()) {
            return;
        }
        plugin.setState(Plugin.PluginState.STOPPING);
        for (PluginProcessorSupport processor : hostContext.getBeansOfType(PluginProcessorSupport.class).values()) {
            try {
                processor.processBeforeDestruction(plugin);
            } catch (Exception e) {
                log.error("Plugin processor {} failed before stopping plugin {}", processor.getClass().getName(), key, e);
            }
        }
        for (ModuleSupport<?> module : plugin.getModules()) {
            try {
                module.disable();
            } catch (Exception e) {
                log.error("Module {} of plugin {} could not be disabled", module.getDefinition(), key, e);
            }
        }
        plugin.getModules().clear();
        if (plugin.getContext() != null) {
            plugin.getContext().close();
        }
        plugin.setState(Plugin.PluginState.STOPPED);
    }

    /**
     * Module types registered by the host's {@link ModuleRegistrar} beans, with the
     * {@link ModulesOverride} beans applied.
     */
    @SuppressWarnings("rawtypes")
    ModuleFactory getModuleFactory() {
        // Double-checked locking: the unsynchronized read skips the lock once registration has
        // run, and the second check inside the lock keeps two threads from registering twice.
        if (!modulesRegistered) {
            synchronized (this) {
                if (!modulesRegistered) {
                    ModulesOverride.Overrides overrides = new ModulesOverride.Overrides();
                    // Overrides go straight into the factory; each registrar then gets a wrapper
                    // that drops overridden names. For example, if an override maps "gadget" to
                    // class A and a registrar registers "gadget" with class B, the factory keeps
                    // A, and the conflict that registerModule would throw on never arises.
                    for (ModulesOverride override : hostContext.getBeansOfType(ModulesOverride.class).values()) {
                        override.overrideModules(overrides);
                    }
                    for (Map.Entry<String, Class<? extends ModuleSupport>> entry : overrides.getModules().entrySet()) {
                        moduleFactory.registerModule(entry.getKey(), entry.getValue());
                    }
                    for (ModuleRegistrar registrar : hostContext.getBeansOfType(ModuleRegistrar.class).values()) {
                        registrar.registerModules(new OverriddenModuleFactory(moduleFactory, overrides));
                    }
                    // Set last; if any bean throws before this, the flag stays false and the next
                    // call runs registration again, where registering the same class under a name
                    // does not throw.
                    modulesRegistered = true;
                }
            }
        }
        return moduleFactory;
    }

    /**
     * Keeps the overriding class of a module type when a registrar registers the type again.
     */
    private static final class OverriddenModuleFactory extends ModuleFactory {
        /**
         * The factory that receives the registrations; the map this wrapper inherits is never
         * written, since registerModule is overridden.
         */
        private final ModuleFactory target;
        private final ModulesOverride.Overrides overrides;

        OverriddenModuleFactory(ModuleFactory target, ModulesOverride.Overrides overrides) {
            this.target = target;
            this.overrides = overrides;
        }

        @Override
        @SuppressWarnings("rawtypes")
        public void registerModule(String name, Class<? extends ModuleSupport> moduleClass) {
            if (!overrides.getModules().containsKey(name)) {
                target.registerModule(name, moduleClass);
            }
        }
    }

}
