/*
 * Spring-managed registrar that registers two plugin modules with the module factory, binding the
 * key "functions" to FunctionsModule and "workflow-components" to WorkflowComponentsModule.
 */
package com.valdador.pwfl.component;

import com.valdador.plugin.framework.ModuleFactory;
import com.valdador.plugin.framework.support.module.ModuleRegistrar;
import com.valdador.pwfl.core.function.plugin.FunctionsModule;
import com.valdador.pwfl.workflow.component.WorkflowComponentsModule;

import org.springframework.stereotype.Component;

@Component
public class ComponentsModuleRegistrar implements ModuleRegistrar {

    @Override
    public void registerModules(ModuleFactory moduleFactory) {
        moduleFactory.registerModule("functions", FunctionsModule.class);
        moduleFactory.registerModule("workflow-components", WorkflowComponentsModule.class);
    }

}
