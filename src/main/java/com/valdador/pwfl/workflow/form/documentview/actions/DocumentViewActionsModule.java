/*
 * Plugin module that lets a plugin contribute a document view actions provider. initModule reads
 * the provider class name from the module definition. enable loads that class through the plugin's
 * class loader, creates it as a bean of the plugin's Spring context and registers it under the
 * plugin key. disable removes every definition registered under that key. enable relies on
 * initModule having run first.
 */
package com.valdador.pwfl.workflow.form.documentview.actions;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class DocumentViewActionsModule extends ModuleSupport<Void> {

    public static final String NAME = "document-view-actions";

    @Autowired
    private DocumentViewActionsRegistry registry;

    /**
     * Stays null until initModule runs, so calling enable before it fails with the "not defined"
     * exception.
     */
    private String documentViewActionsProviderClassName;

    @Override
    protected void initModule() throws PluginsException {
        this.documentViewActionsProviderClassName = ModuleHelper.getAttribute("document-view-actions-provider", getDefinition());
    }

    @Override
    public void enable() throws PluginsException {
        DocumentViewActionsProvider provider = this.getDocumentViewActionsProvider();
        // The plugin key becomes the definition source, which is the value disable matches on when
        // unregistering.
        DocumentViewActionsDefinition definition = new DocumentViewActionsDefinition(this.getPlugin().getKey(), provider);
        registry.register(definition);
    }

    @Override
    public void disable() throws PluginsException {
        registry.unregister(this.getPlugin().getKey());
    }

    private DocumentViewActionsProvider getDocumentViewActionsProvider() throws PluginsException {
        if (StringUtils.isEmpty(this.documentViewActionsProviderClassName)) {
            throw new PluginsException("Document view actions provider class is not defined");
        }
        try {
            Class<?> clazz = this.getPlugin().getClassLoader().loadClass(this.documentViewActionsProviderClassName);

            // Rejects classes that load but do not implement the provider interface, before any
            // instance is created.
            if (!DocumentViewActionsProvider.class.isAssignableFrom(clazz)) {
                throw new PluginsException("Class " + this.documentViewActionsProviderClassName + " must implement " + DocumentViewActionsProvider.class.getName() + " interface");
            }

            // createBean instantiates the class and autowires it from the plugin's own context, so
            // the provider can depend on beans visible to that plugin.
            return (DocumentViewActionsProvider) this.getPlugin().getContext().getAutowireCapableBeanFactory().createBean(clazz);
        } catch (ClassNotFoundException ex) {
            throw new PluginsException("Can't load class: " + this.documentViewActionsProviderClassName, ex);
        }
    }
}
