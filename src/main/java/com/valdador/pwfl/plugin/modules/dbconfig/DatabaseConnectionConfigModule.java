/*
 * A plugin module that, on enable, loads the class named by its "provider" attribute through the
 * plugin's own class loader and builds it in the plugin's Spring context. It then registers that
 * provider in the shared registry, keyed by the plugin and module keys. initModule must run before
 * enable, because enable reads the class name that initModule stores. A blank name, an unloadable
 * class, or a class that does not implement the provider interface makes enabling fail with a
 * PluginsException. Disabling removes the plugin's definitions from the registry again.
 */
package com.valdador.pwfl.plugin.modules.dbconfig;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class DatabaseConnectionConfigModule extends ModuleSupport<Void> {

    public static final String NAME = "database-connection-config";

    @Autowired
    private DatabaseConnectionConfigRegistry registry;

    private String providerClassName;

    @Override
    protected void initModule() throws PluginsException {
        this.providerClassName = ModuleHelper.getAttribute("provider", getDefinition());
    }

    @Override
    public void enable() throws PluginsException {
        DatabaseConnectionConfigDefinition config = new DatabaseConnectionConfigDefinition();
        config.setPluginId(getPlugin().getKey());
        config.setId(getDefinition().getKey());
        config.setProvider(tryGetProvider());
        registry.register(config);
    }

    @Override
    public void disable() throws PluginsException {
        // Removes every definition registered under this plugin's key, including definitions from
        // other modules of the same plugin.
        registry.unregister(getPlugin().getKey());
    }

    private DatabaseConnectionConfigProvider tryGetProvider() throws PluginsException {
        if (StringUtils.isEmpty(providerClassName)) {
            throw new PluginsException("Provider class is not defined");
        }

        try {
            Class<?> clazz = getPlugin().getClassLoader().loadClass(providerClassName);
            if (!DatabaseConnectionConfigProvider.class.isAssignableFrom(clazz)) {
                throw new PluginsException("Class " + providerClassName
                        + " must implement " + DatabaseConnectionConfigProvider.class.getName() + " interface");
            }

            // createBean applies full autowiring, so the provider can inject beans from the plugin
            // context.
            return (DatabaseConnectionConfigProvider) getPlugin().getContext()
                    .getAutowireCapableBeanFactory()
                    .createBean(clazz);
        } catch (ClassNotFoundException ex) {
            throw new PluginsException("Can't load class: " + providerClassName, ex);
        }
    }
}
