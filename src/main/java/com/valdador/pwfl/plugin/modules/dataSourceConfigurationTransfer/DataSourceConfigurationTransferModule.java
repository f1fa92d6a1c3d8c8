/*
 * Turns a plugin module definition into a registered data source configuration transfer provider.
 * At init it reads the "configuration-provider" attribute. On enable it loads that class through
 * the plugin's class loader, checks that it implements the provider interface, and builds it with
 * the plugin context's bean factory. It then registers the provider under the plugin key. On
 * disable it removes every entry with that key. initModule must run before enable, or the class
 * name is null and enable fails.
 */
package com.valdador.pwfl.plugin.modules.dataSourceConfigurationTransfer;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.datasource.transfer.DataSourceConfigurationTransferProvider;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class DataSourceConfigurationTransferModule extends ModuleSupport<Void> {

    public static final String NAME = "data-source-configuration-transfer";

    @Autowired
    private DataSourceConfigurationTransferRegistry registry;

    private String configurationProviderClassName;

    @Override
    protected void initModule() throws PluginsException {
        this.configurationProviderClassName = ModuleHelper.getAttribute("configuration-provider", getDefinition());
    }

    @Override
    public void enable() throws PluginsException {
        DataSourceConfigurationTransferProvider provider = getProvider();
        // The plugin key becomes the pluginId, which is the same key disable later removes by.
        // Each enable creates a new provider instance and appends a new entry.
        DataSourceConfigurationTransferDefinition definition = new DataSourceConfigurationTransferDefinition(getPlugin().getKey(), provider);
        registry.register(definition);
    }

    @Override
    public void disable() throws PluginsException {
        registry.unregister(getPlugin().getKey());
    }

    private DataSourceConfigurationTransferProvider getProvider() throws PluginsException {
        // isEmpty covers both a missing attribute (null) and an empty string.
        if (StringUtils.isEmpty(configurationProviderClassName)) {
            throw new PluginsException("Configuration provider class is not defined");
        }
        try {
            Class<?> clazz = getPlugin().getClassLoader().loadClass(configurationProviderClassName);
            if (!DataSourceConfigurationTransferProvider.class.isAssignableFrom(clazz)) {
                throw new PluginsException("Class " + configurationProviderClassName + " must implement " + DataSourceConfigurationTransferProvider.class.getName() + " interface");
            }
            // createBean lets the plugin's Spring context inject the provider's dependencies,
            // instead of calling a plain constructor.
            return (DataSourceConfigurationTransferProvider) getPlugin().getContext().getAutowireCapableBeanFactory().createBean(clazz);
        } catch (ClassNotFoundException ex) {
            throw new PluginsException("Can't load class: " + configurationProviderClassName, ex);
        }
    }

}
