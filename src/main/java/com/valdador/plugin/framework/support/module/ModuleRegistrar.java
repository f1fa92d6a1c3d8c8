package com.valdador.plugin.framework.support.module;

import com.valdador.plugin.framework.ModuleFactory;

/**
 * Host bean registering module types under the names used in plugin descriptors.
 */
public interface ModuleRegistrar {

    void registerModules(ModuleFactory moduleFactory);

}
