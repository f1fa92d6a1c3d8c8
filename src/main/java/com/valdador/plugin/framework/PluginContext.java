package com.valdador.plugin.framework;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Spring context of one plugin. Beans of the host context are visible through the parent; the
 * plugin's beans get annotation processing (@Autowired, @Configuration, @PostConstruct).
 */
public class PluginContext extends GenericApplicationContext {

    public PluginContext(ApplicationContext parent, ClassLoader classLoader) {
        super(parent);
        setClassLoader(classLoader);
        AnnotationConfigUtils.registerAnnotationConfigProcessors(this);
    }

    /**
     * Registers a ready object as a bean of the plugin under the given name.
     */
    public void registerSingleton(String name, Object bean) {
        getBeanFactory().registerSingleton(name, bean);
    }

}
