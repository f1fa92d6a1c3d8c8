/*
 * Lets a plugin register how its configuration is transferred. initModule reads an optional DTO
 * root class name and a required provider class name. enable loads both through the plugin's class
 * loader, checks their types, creates the provider as a bean in the plugin's Spring context, and
 * registers the result under the plugin key in the shared ConfigurationTransferRegistry. disable
 * removes every entry for that key.
 */
package com.valdador.pwfl.plugin.modules.configurationTransfer;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;
import com.valdador.pwfl.configuration.plugins.PluginConfigurationProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class ConfigurationTransferModule extends ModuleSupport<Void> {
    public static final String NAME = "plugin-configuration-transfer";

    @Autowired
    private ConfigurationTransferRegistry registry;

    private String configDtoRootClassName;
    private String configProviderClassName;

    @Override
    protected void initModule() throws PluginsException {
        configDtoRootClassName = ModuleHelper.getAttribute("configuration-dto-root", getDefinition(), true);
        configProviderClassName = ModuleHelper.getAttribute("configuration-provider", getDefinition());
    }


    @Override
    public void enable() throws PluginsException {
        // The DTO root is resolved first, so an invalid DTO class fails before any provider bean
        // is created.
        Class<?> configDtoRootClass = getConfigDtoRootClass();
        PluginConfigurationProvider provider = getConfigProvider();

        // When the DTO root attribute was empty, a null class is stored in the definition as is.
        PluginConfigurationTransferDefinition definition = new PluginConfigurationTransferDefinition(getPlugin().getKey(), configDtoRootClass, provider);
        registry.register(definition);
    }

    public void disable() throws PluginsException {
        registry.unregister(getPlugin().getKey());
    }

    private PluginConfigurationProvider getConfigProvider() throws PluginsException {
        if (StringUtils.isEmpty(configProviderClassName)) {
            throw new PluginsException("Configuration provider class is not defined");
        }

        try {
            Class<?> clazz = getPlugin().getClassLoader().loadClass(configProviderClassName);
            if (!PluginConfigurationProvider.class.isAssignableFrom(clazz)) {
                throw new PluginsException("Class " + configProviderClassName + " must implement " +
                        PluginConfigurationProvider.class.getName() + " interface");
            }

            // createBean builds and autowires the provider inside the plugin's own context.
            return (PluginConfigurationProvider) getPlugin()
                    .getContext()
                    .getAutowireCapableBeanFactory()
                    .createBean(clazz);
        } catch (ClassNotFoundException ex) {
            throw new PluginsException("Can't load class: " + configProviderClassName, ex);
        }
    }

    public Class<?> getConfigDtoRootClass() throws PluginsException {
        if (StringUtils.isEmpty(configDtoRootClassName)) {
            // A missing DTO root is not an error here; the definition then carries null.
            return null;
        }

        try {
            Class<?> clazz = getPlugin().getClassLoader().loadClass(configDtoRootClassName);
            // Accepts PluginConfigurationDtoRoot or any subclass of it; any other class, such as a
            // plain POJO, fails.
            if (!PluginConfigurationDtoRoot.class.isAssignableFrom(clazz)) {
                throw new PluginsException("Class " + configDtoRootClassName + " must extend " +
                        PluginConfigurationDtoRoot.class.getName() + " abstract class");
            }
            return clazz;
        } catch (ClassNotFoundException ex) {
            // A class that cannot be found is reported with the original exception as the cause.
            throw new PluginsException("Can't load class: " + configDtoRootClassName, ex);
        }
    }
}
