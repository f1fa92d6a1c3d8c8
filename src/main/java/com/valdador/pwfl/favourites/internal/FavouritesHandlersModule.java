/*
 * Plugin module that registers one favourite handler for the lifetime of the plugin. initModule
 * reads the handler class name from the module definition's "handler" attribute, and enable
 * depends on that value, so initModule must run first. Enable loads the class through the plugin's
 * class loader, builds it as a bean of the plugin context, and adds it to the shared registry.
 * Disable removes that same instance again.
 */
package com.valdador.pwfl.favourites.internal;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.favourites.FavouriteHandler;
import com.valdador.pwfl.favourites.FavouritesRegistry;

import org.springframework.beans.factory.annotation.Autowired;

public class FavouritesHandlersModule extends ModuleSupport<Void> {

    public static final String NAME = "favourites-handler";

    @Autowired
    private FavouritesRegistry registry;
    private String handlerClass;
    private FavouriteHandler handler;

    @Override
    protected void initModule() throws PluginsException {
        handlerClass = getDefinition().getElement().getAttribute("handler");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void enable() throws PluginsException {
        try {
            Class<FavouriteHandler> clazz = (Class<FavouriteHandler>) getPlugin().getClassLoader().loadClass(handlerClass);
            // createBean instantiates the class and autowires it against the plugin's own context,
            // so the handler can use beans visible to that plugin.
            this.handler = getPlugin().getContext().getAutowireCapableBeanFactory().createBean(clazz);
            registry.registerHandler(handler);
        } catch (ClassNotFoundException e) {
            throw new PluginsException("FavouriteHandler class [" + handlerClass + "] not found");
        }
    }

    @Override
    public void disable() throws PluginsException {
        // The handler stays null if enable never ran or failed to load the class, and then there
        // is nothing to unregister.
        if (handler != null) {
            registry.unregisterHandler(handler);
        }
    }

}
