/*
 * Lets host beans map a module type name to a replacement module class through a small builder:
 * overrideModule(name).withModuleClass(cls) stores the pair in the Overrides map and returns the
 * same Overrides for chaining.
 */
package com.valdador.plugin.framework;

import com.valdador.plugin.framework.support.module.ModuleSupport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host bean replacing the class that handles a module type.
 */
public interface ModulesOverride {

    void overrideModules(Overrides overrides);

    /**
     * Collected overrides: module type name to module class.
     */
    class Overrides {

        @SuppressWarnings("rawtypes")
        private final Map<String, Class<? extends ModuleSupport>> modules = new ConcurrentHashMap<>();

        public ModuleOverride overrideModule(String name) {
            return new ModuleOverride(name);
        }

        @SuppressWarnings("rawtypes")
        public Map<String, Class<? extends ModuleSupport>> getModules() {
            return modules;
        }

        /**
         * A non-static inner class, so withModuleClass writes into the map of the Overrides that
         * created it.
         */
        public class ModuleOverride {
            private final String name;

            ModuleOverride(String name) {
                this.name = name;
            }

            @SuppressWarnings("rawtypes")
            public Overrides withModuleClass(Class<? extends ModuleSupport> moduleClass) {
                // A later call for the same name replaces the earlier class, so the last override
                // applied wins.
                modules.put(name, moduleClass);
                return Overrides.this;
            }
        }
    }

}
