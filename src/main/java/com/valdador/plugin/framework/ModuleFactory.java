package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.config.ModuleDefinition;
import com.valdador.plugin.framework.support.module.ModuleSupport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.context.MessageSourceAware;

/**
 * Module types by the element name that declares them in plugin descriptors, and creation of
 * modules for a plugin.
 */
public class ModuleFactory {

    @SuppressWarnings("rawtypes")
    private final Map<String, Class<? extends ModuleSupport>> modules = new ConcurrentHashMap<>();

    /**
     * @throws IllegalStateException when the name is taken by another module class
     */
    @SuppressWarnings("rawtypes")
    public void registerModule(String name, Class<? extends ModuleSupport> moduleClass) {
        Class<? extends ModuleSupport> existing = modules.putIfAbsent(name, moduleClass);
        if (existing != null && existing != moduleClass) {
            throw new IllegalStateException("Module [" + name + "] is already registered by " + existing.getName());
        }
    }

    /**
     * Creates the module declared by the definition, autowired from the plugin context, and
     * initializes it.
     */
    public ModuleSupport<?> createModule(Plugin plugin, ModuleDefinition definition) throws PluginsException {
        @SuppressWarnings("rawtypes")
        Class<? extends ModuleSupport> moduleClass = modules.get(definition.getName());
        if (moduleClass == null) {
            throw new InvalidPluginException("Unknown module <" + definition.getName() + "> in plugin " + plugin.getKey());
        }
        // Modules are made before the plugin context is refreshed, when its bean post-processors
        // are not in place yet: their @Autowired fields are injected here (from the plugin context
        // or, through it, from the host's).
        ModuleSupport<?> module = BeanUtils.instantiateClass(moduleClass);
        AutowiredAnnotationBeanPostProcessor injector = new AutowiredAnnotationBeanPostProcessor();
        injector.setBeanFactory(plugin.getContext().getBeanFactory());
        injector.processInjection(module);
        // The plugin's own message source is made by its context; a module asks for the host's.
        if (module instanceof MessageSourceAware && plugin.getContext().getParent() != null) {
            ((MessageSourceAware) module).setMessageSource(plugin.getContext().getParent());
        }
        module.init(plugin, definition);
        return module;
    }

}
