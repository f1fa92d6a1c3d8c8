/*
 * Registers LicensesModule under the name "licences" so that the module factory can create it for
 * module definitions using that name.
 */
package com.valdador.pwfl.license.plugin;

import com.valdador.plugin.framework.ModuleFactory;
import com.valdador.plugin.framework.support.module.ModuleRegistrar;

import org.springframework.stereotype.Component;

@Component
public class LicensesModuleRegistrar implements ModuleRegistrar {

    public void registerModules(ModuleFactory moduleFactory) {
        moduleFactory.registerModule(LicensesModule.NAME, LicensesModule.class);
    }

}
