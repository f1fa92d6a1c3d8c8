/*
 * Holds one plugin's descriptor, class loader and mutable lifecycle data; the framework sets the
 * context and state while starting and stopping it and fills its module list. Key, name and
 * version come from the descriptor; resources load through the plugin's class loader and messages
 * through its context.
 */
package com.valdador.plugin.framework.core;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginContext;
import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.core.dependency.PluginDependency;
import com.valdador.plugin.framework.support.module.ModuleSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/**
 * A plugin loaded from a bundle (jar) by the plugin framework: its descriptor, class loader,
 * context, modules and state.
 */
public class OsgiPlugin implements Plugin {

    private final PluginDescriptor descriptor;
    private final ClassLoader classLoader;
    private final List<PluginDependency> dependencies = new ArrayList<>();
    /**
     * getModules hands out this list itself; the framework adds to it, iterates it and clears it
     * directly.
     */
    private final List<ModuleSupport<?>> modules = new ArrayList<>();
    private PluginContext context;
    /**
     * Volatile, so state changes made by the thread starting or stopping the plugin are seen by
     * threads calling isActive or getState.
     */
    private volatile PluginState state = PluginState.INSTALLED;
    private String systemStartupErrorMessage;

    public OsgiPlugin(PluginDescriptor descriptor, ClassLoader classLoader) {
        this.descriptor = descriptor;
        this.classLoader = classLoader;
    }

    @Override
    public String getKey() {
        return descriptor.getKey();
    }

    @Override
    public String getName() {
        return descriptor.getName();
    }

    @Override
    public String getVersion() {
        return descriptor.getVersion();
    }

    @Override
    public PluginState getState() {
        return state;
    }

    public void setState(PluginState state) {
        this.state = state;
    }

    @Override
    public boolean isActive() {
        return state == PluginState.ACTIVE;
    }

    @Override
    public PluginDescriptor getPluginDescriptor() {
        return descriptor;
    }

    @Override
    public PluginContext getContext() {
        return context;
    }

    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public Resource getResource(String location) {
        // The "classpath:" prefix resolves the location against this plugin's class loader, e.g.
        // "messages/messages.properties" from the plugin jar; the returned resource may not exist.
        return new DefaultResourceLoader(classLoader).getResource("classpath:" + location);
    }

    @Override
    public String getMessage(String code) {
        // Before a context is set, codes come back unchanged.
        if (context == null) {
            return code;
        }
        // The locale bound to the current thread, or the default when none is bound.
        Locale locale = LocaleContextHolder.getLocale();
        try {
            return context.getMessage(code, null, locale);
        } catch (NoSuchMessageException e) {
            return code;
        }
    }

    @Override
    public void registerDependency(PluginDependency dependency) {
        dependencies.add(dependency);
    }

    public List<ModuleSupport<?>> getModules() {
        return modules;
    }

    @Override
    public String getSystemStartupErrorMessage() {
        return systemStartupErrorMessage;
    }

    public void setSystemStartupErrorMessage(String systemStartupErrorMessage) {
        this.systemStartupErrorMessage = systemStartupErrorMessage;
    }

    @Override
    public String toString() {
        // Gives, e.g., "my.plugin 1.0 [ACTIVE]".
        return getKey() + " " + getVersion() + " [" + state + "]";
    }

}
