package com.valdador.plugin.framework;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Spring context of one plugin. Beans of the host context are visible through the parent.
 */
public class PluginContext extends GenericApplicationContext {

    public PluginContext(ApplicationContext parent, ClassLoader classLoader) {
        super(parent);
        setClassLoader(classLoader);
    }

    /**
     * Registers a ready object as a bean of the plugin under the given name.
     */
    public void registerSingleton(String name, Object bean) {
        getBeanFactory().registerSingleton(name, bean);
    }

}
