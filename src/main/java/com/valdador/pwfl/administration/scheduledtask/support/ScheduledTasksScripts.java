/*
 * Gathers the client scripts declared by scheduled-task classes. For each component in a
 * registration summary it asks the component registry for that component's scheduled-task class.
 * When that class exists and carries @ScheduledTaskScript, the annotation value is resolved as a
 * classpath resource and handed to webScripts for the scheduled-task UI fragment. The result is
 * appended to the inherited scripts collection.
 */
package com.valdador.pwfl.administration.scheduledtask.support;

import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.web.ui.UIFragment;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.support.AbstractScripts;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class ScheduledTasksScripts extends AbstractScripts {

    public ScheduledTasksScripts(ResourceLoader resourceLoader, WorkflowComponentRegistry componentRegistry,
                                 WebScripts webScripts) {
        super(resourceLoader, componentRegistry, webScripts);
    }

    @Override
    public void injectScripts(RegistrationSummary summary) {
        for (WorkflowComponent definition : summary.getRegisteredComponents()) {
            // Components with no scheduled-task class yield null here and are skipped.
            Class<?> source = componentRegistry.getScheduledTaskClass(definition.getId());
            if (source != null) {
                injectScripts(source);
            }
        }
    }

    protected void injectScripts(Class<?> source) {
        ScheduledTaskScript script = source.getAnnotation(ScheduledTaskScript.class);
        // Classes without the annotation contribute nothing.
        if (script == null) {
            return;
        }

        Resource resource = resourceLoader.getResource("classpath:" + script.value());
        // A missing resource aborts the whole registration with an exception instead of being
        // skipped.
        if (!resource.exists()) {
            throw new IllegalArgumentException("Resource specified in @ScheduledTaskScript annotation ["
                                               + resource.getDescription() + "] does not exists");
        }
        scripts.add(webScripts.inject(UIFragment.SCHEDULED_TASK, resource));
    }
}
