/*
 * Lets a plugin contribute an audit provider. initModule reads the provider class name from the
 * audit-provider attribute. enable loads that class through the plugin's own class loader, checks
 * that it implements PluginAuditProvider, has the plugin's Spring context create and autowire an
 * instance, and registers it under the plugin key in the shared PluginAuditRegistry. disable
 * removes every entry for that key.
 */
package com.valdador.pwfl.plugin.modules.audit;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.audit.plugin.PluginAuditProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class PluginAuditModule extends ModuleSupport<Void> {
    public static final String NAME = "plugin-audit-transfer";

    @Autowired
    private PluginAuditRegistry registry;

    private String auditProviderClassName;

    @Override
    protected void initModule() throws PluginsException {
        auditProviderClassName = ModuleHelper.getAttribute("audit-provider", getDefinition());
    }

    @Override
    public void enable() throws PluginsException {
        PluginAuditProvider provider = getAuditProvider();
        PluginAuditDefinition definition = new PluginAuditDefinition(getPlugin().getKey(), provider);
        registry.register(definition);
    }

    public void disable() throws PluginsException {
        registry.unregister(getPlugin().getKey());
    }

    private PluginAuditProvider getAuditProvider() throws PluginsException {
        // A null or empty class name fails here, before any class loading.
        if (StringUtils.isEmpty(auditProviderClassName)) {
            throw new PluginsException("Configuration provider class is not defined");
        }

        try {
            Class<?> clazz = getPlugin().getClassLoader().loadClass(auditProviderClassName);
            if (!PluginAuditProvider.class.isAssignableFrom(clazz)) {
                throw new PluginsException("Class " + auditProviderClassName + " must implement " +
                        PluginAuditProvider.class.getName() + " interface");
            }

            // createBean instantiates and autowires the class in the plugin's own context, so the
            // provider can use that plugin's beans.
            return (PluginAuditProvider) getPlugin()
                    .getContext()
                    .getAutowireCapableBeanFactory()
                    .createBean(clazz);
        } catch (ClassNotFoundException ex) {
            // A name the plugin's class loader cannot find is wrapped, with the original exception
            // kept as the cause.
            throw new PluginsException("Can't load class: " + auditProviderClassName, ex);
        }
    }

}
