/*
 * At startup, discovers classes in the Spring context that carry one of the listed component
 * annotations and registers them in WorkflowComponentRegistry under the source built from
 * "plusworkflow" and "PlusWorkflow". Instances are obtained through BeanInstanceFactory over the
 * same application context. Registration must finish before script injection, because each scripts
 * helper receives the RegistrationSummary it returns. Only after both steps does
 * PluginClassLoaderRegistry receive a new PlusClassLoader as its system class loader.
 */
package com.valdador.pwfl.workflow;

import com.google.common.collect.Lists;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.support.ScheduledTasksScripts;
import com.valdador.pwfl.ai.tool.annotation.AiToolComponent;
import com.valdador.pwfl.ai.tool.support.AiToolScripts;
import com.valdador.pwfl.component.AnnotatedComponentDiscovery;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.core.PlusworkflowStartupHookAdapter;
import com.valdador.pwfl.datasource.annotation.DataSource;
import com.valdador.pwfl.datasource.support.DataSourcesInjectScripts;
import com.valdador.pwfl.datasource.support.DataSourcesScripts;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.reflection.PluginClassLoaderRegistry;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.support.AbstractScripts;
import com.valdador.pwfl.workflow.form.action.support.ActionsScripts;
import com.valdador.pwfl.workflow.form.component.support.ComponentsFormScripts;
import com.valdador.pwfl.workflow.form.datachooser.annotation.DataChooser;
import com.valdador.pwfl.workflow.form.eventaction.annotation.EventActions;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.support.ValidatorsScripts;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

@Hook
public class WorkflowComponentsRegistration extends PlusworkflowStartupHookAdapter {

    @Autowired
    private WorkflowComponentRegistry registry;
    @Autowired
    private WebScripts webScripts;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private PluginClassLoaderRegistry classLoaderRegistry;

    @Override
    public void startup() {
        // Only Spring-visible classes under com.valdador carrying one of these annotations are
        // discovered and registered as PlusWorkflow components.
        AnnotatedComponentDiscovery componentDiscovery = new AnnotatedComponentDiscovery(applicationContext, new Class<?>[] {Actions.class, EventActions.class,
                Validator.class, VariableSetter.class, Application.class, DataChooser.class,  ScheduledTask.class, DataSource.class, AiToolComponent.class});
        componentDiscovery.setBasePackage("com.valdador");

        InstanceFactory instanceFactory = new BeanInstanceFactory(applicationContext);
        // The returned summary is the only link between what was registered and the scripts
        // injected below.
        RegistrationSummary summary = registry.registerComponents(componentDiscovery, instanceFactory, source());

        List<AbstractScripts> scriptsList = initScripts();
        // Helpers run in the order set in initScripts, and each gets the same summary.
        for(AbstractScripts scripts : scriptsList) {
            scripts.injectScripts(summary);
        }

        // Set after registration and injection; each call to startup installs a fresh
        // PlusClassLoader.
        classLoaderRegistry.setSystemClassLoader(new PlusClassLoader());
    }

    /**
     * Builds the seven scripts helpers, all sharing the application context, the component
     * registry and WebScripts; their order here is the order in which they inject.
     */
    private List<AbstractScripts> initScripts() {
        List<AbstractScripts> scriptsList = Lists.newArrayList();
        scriptsList.add(new ActionsScripts(applicationContext, registry, webScripts));
        scriptsList.add(new ValidatorsScripts(applicationContext, registry, webScripts));
        scriptsList.add(new DataSourcesInjectScripts(applicationContext, registry, webScripts));
        scriptsList.add(new DataSourcesScripts(applicationContext, registry, webScripts));
        scriptsList.add(new ScheduledTasksScripts(applicationContext, registry, webScripts));
        scriptsList.add(new ComponentsFormScripts(applicationContext, registry, webScripts));
        scriptsList.add(new AiToolScripts(applicationContext, registry, webScripts));
        return scriptsList;
    }

    /**
     * Every component from this scan is tagged with this same source, and a new ComponentSource is
     * built on each call.
     */
    private ComponentSource source() {
        return new ComponentSource("plusworkflow", "PlusWorkflow");
    }
}
