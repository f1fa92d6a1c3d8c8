package com.valdador.org.apache.struts.tiles;

import jakarta.servlet.ServletContext;

/**
 * Keeps the definitions factory of the web application in its servlet context.
 */
public final class DefinitionsUtil {

    private static final String FACTORY_ATTRIBUTE = ComponentDefinitionsFactory.class.getName();

    private DefinitionsUtil() {
    }

    /**
     * Reads the definition files of the configuration and makes the factory the application's.
     */
    public static ComponentDefinitionsFactory createDefinitionsFactory(ServletContext servletContext,
            DefinitionsFactoryConfig config) {
        ComponentDefinitionsFactory factory = new ComponentDefinitionsFactory(servletContext, config);
        servletContext.setAttribute(FACTORY_ATTRIBUTE, factory);
        return factory;
    }

    /**
     * @return the factory made by createDefinitionsFactory, or null before it
     */
    public static ComponentDefinitionsFactory getDefinitionsFactory(ServletContext servletContext) {
        return (ComponentDefinitionsFactory) servletContext.getAttribute(FACTORY_ATTRIBUTE);
    }
}
