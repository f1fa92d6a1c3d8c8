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

}
