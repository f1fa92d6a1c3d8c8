/*
 * Plugs a plugin's annotated workflow components into the shared component registry and the web
 * script layer, and takes them out again. initModule builds the list of script injectors once.
 * enable finds classes carrying any of nine annotations, registers them under a source built from
 * the plugin key and name, and hands the resulting summary to every injector. It then rejects the
 * plugin if the summary reports duplicated or invalid classes. disable reverses both steps with
 * the same source, and enable calls it before each rejection so a failing plugin leaves no
 * components or scripts behind.
 */
package com.valdador.pwfl.workflow.component;

import com.google.common.collect.Lists;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.support.ScheduledTasksScripts;
import com.valdador.pwfl.ai.tool.annotation.AiToolComponent;
import com.valdador.pwfl.ai.tool.support.AiToolScripts;
import com.valdador.pwfl.component.AnnotatedComponentDiscovery;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.datasource.annotation.DataSource;
import com.valdador.pwfl.datasource.support.DataSourcesInjectScripts;
import com.valdador.pwfl.datasource.support.DataSourcesScripts;
import com.valdador.pwfl.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.application.annotation.Application;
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
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WorkflowComponentsModule extends ModuleSupport<Void> {

    public static final String NAME = "workflow-components";

    @Autowired
    private WorkflowComponentRegistry componentRegistry;
    @Autowired
    private WebScripts webScripts;

    /**
     * Filled only by initModule, so enable and disable depend on initModule having run first;
     * before that, both script loops iterate over an empty list and do nothing.
     */
    private List<AbstractScripts> abstractScriptsList = Lists.newArrayList();

    @Override
    protected void initModule() throws PluginsException {
        // The order of these additions is the order in which scripts are later injected and
        // removed.
        abstractScriptsList.add(new ActionsScripts(getPlugin().getContext(), componentRegistry, webScripts));
        abstractScriptsList.add(new ValidatorsScripts(getPlugin().getContext(), componentRegistry, webScripts));
        abstractScriptsList.add(new DataSourcesInjectScripts(getPlugin().getContext(), componentRegistry, webScripts));
        abstractScriptsList.add(new DataSourcesScripts(getPlugin().getContext(), componentRegistry, webScripts));
        abstractScriptsList.add(new ScheduledTasksScripts(getPlugin().getContext(), componentRegistry, webScripts));
        abstractScriptsList.add(new ComponentsFormScripts(getPlugin().getContext(), componentRegistry, webScripts));
        abstractScriptsList.add(new AiToolScripts(getPlugin().getContext(), componentRegistry, webScripts));
    }

    @Override
    public void enable() {
        AnnotatedComponentDiscovery componentDiscovery = new AnnotatedComponentDiscovery(
                getPlugin().getContext(),
                Actions.class,
                EventActions.class,
                Validator.class,
                VariableSetter.class,
                Application.class,
                DataChooser.class,
                ScheduledTask.class,
                DataSource.class,
                AiToolComponent.class
        );
        InstanceFactory instanceFactory = new BeanInstanceFactory(getPlugin().getContext());
        // Registration happens before the checks below, so duplicated or invalid components are
        // already in the registry when the summary is examined, and only the disable call removes
        // them again.
        RegistrationSummary summary = componentRegistry.registerComponents(
                componentDiscovery,
                instanceFactory,
                source()
        );
        // Scripts are injected even for a summary that then fails a check; the disable call in
        // that branch removes them again through removeAll.
        injectAllScripts(summary);

        Map<String, String> duplicatedComponents = summary.getDuplicatedComponents();
        if (!duplicatedComponents.isEmpty()) {
            // Undoing registration and scripts before throwing keeps a rejected plugin from
            // lingering. Duplicates are checked first, so a plugin with both problems reports only
            // its duplicates.
            disable();
            throw new InvalidComponentException(
                    "Plugin '%s' contains duplicated components: %s"
                            .formatted(getPlugin().getKey(), duplicatedComponents)
            )
                    .localizedMessage("plugin.components.duplicated", duplicatedComponents);
        }

        List<Class<?>> invalidComponents = summary.getInvalidComponents();
        if (CollectionUtils.isNotEmpty(invalidComponents)) {
            disable();
            throw new InvalidComponentException(
                    "Plugin '%s' contains invalid components: %s"
                            .formatted(getPlugin().getKey(), invalidComponents)
            )
                    .localizedMessage("plugin.components.invalid", invalidComponents.toString());
        }

        // Active tasks are rescheduled only if the manager is already initialized; otherwise this
        // step schedules nothing.
        ScheduledTasksManager tasksManager = ScheduledTasksManager.getInstance();
        if (tasksManager.isInitialized()) {
            tasksManager.getScheduler().scheduleAllActiveTasks();
        }

    }

    private void injectAllScripts(RegistrationSummary summary) {
        for (AbstractScripts scripts : abstractScriptsList) {
            scripts.injectScripts(summary);
        }
    }

    @Override
    public void disable() {
        removeAllScripts();
        componentRegistry.unregisterComponents(source());
    }

    private void removeAllScripts() {
        for (AbstractScripts scripts : abstractScriptsList) {
            scripts.removeAll();
        }
    }

    /**
     * Built afresh on every call from the descriptor's key and name; registration and
     * unregistration both identify this plugin's components through that pair.
     */
    private ComponentSource source() {
        PluginDescriptor plugin = getPlugin().getPluginDescriptor();
        return new ComponentSource(plugin.getKey(), plugin.getName());
    }

}
