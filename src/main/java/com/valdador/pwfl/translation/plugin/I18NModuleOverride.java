/*
 * Makes the "i18n" module key use I18NModule as its module class, through a Spring-scanned
 * override component.
 */
package com.valdador.pwfl.translation.plugin;

import com.valdador.plugin.framework.ModulesOverride;

import org.springframework.stereotype.Component;

@Component
public class I18NModuleOverride implements ModulesOverride {

    @Override
    public void overrideModules(Overrides overrides) {
        overrides.overrideModule("i18n").withModuleClass(I18NModule.class);
    }

}
