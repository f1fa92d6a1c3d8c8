package com.valdador.plugin.framework.service;

/**
 * Receives the host components offered to plugins.
 */
public interface ProvidedComponentRegistrar {

    /**
     * @param bean       the component
     * @param name       bean name in the plugin context; generated when null
     * @param interfaces types under which plugins get the component
     */
    void registerSingleton(Object bean, String name, Class<?>[] interfaces);

}
