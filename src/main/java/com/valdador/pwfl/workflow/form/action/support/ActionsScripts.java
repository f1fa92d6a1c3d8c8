/*
 * Scans newly registered workflow components for script annotations on their source classes and
 * injects the referenced classpath resources into UI fragments. injectScripts(summary) resolves
 * each component's source class and hands it to the per-class overload. That overload handles the
 * actions script and the form script independently. Each resulting ScriptInjection goes into the
 * inherited scripts list so removeAll can undo it.
 */
package com.valdador.pwfl.workflow.form.action.support;

import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.web.ui.UIFragment;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.ActionDefinition;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsFormScript;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

import java.util.Arrays;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class ActionsScripts extends AbstractScripts {

    public ActionsScripts(ResourceLoader resourceLoader, WorkflowComponentRegistry componentRegistry,
                          WebScripts webScripts) {
        super(resourceLoader, componentRegistry, webScripts);
    }

    @Override
    public void injectScripts(RegistrationSummary summary) {
        for (WorkflowComponent definition : summary.getRegisteredComponents()) {
            Class<?> source = componentRegistry.getComponentSourceClass(definition);
            // Components with no source class in the registry are skipped.
            if (source != null) {
                injectScripts(source, definition);
            }
        }
    }

    protected void injectScripts(Class<?> clazz, WorkflowComponent definition) {
        if (clazz.isAnnotationPresent(ActionsScript.class)) {
            ActionUIFragment[] fragments = injectActionsScript(clazz);
            // The declared fragments are given back to the definition only when it is an
            // ActionDefinition; other components still get the scripts injected.
            if (definition instanceof ActionDefinition) {
                ((ActionDefinition) definition).setFragments(fragments);
            }
        }
        if (clazz.isAnnotationPresent(ActionsFormScript.class)) {
            injectActionsFormScript(clazz);
        }
    }

    private ActionUIFragment[] injectActionsScript(Class<?> clazz) {
        ActionsScript script = clazz.getAnnotation(ActionsScript.class);
        Resource resource = resourceLoader.getResource("classpath:" + script.value());
        // A missing resource throws IllegalArgumentException before anything is injected for this
        // class, while injections already made for earlier components stay recorded.
        if (!resource.exists()) {
            throw new IllegalArgumentException(
                    "Resource specified in @ActionsScript annotation [" + resource.getDescription()
                            + "] does not exists");
        }

        ActionUIFragment[] fragments = script.fragments();
        // One injection per distinct UI fragment: if two declared ActionUIFragment entries return
        // equal UI fragments, the resource is injected into that fragment once.
        Arrays.stream(fragments)
                .map(ActionUIFragment::getUiFragment)
                .distinct()
                .forEach(uiFragment -> scripts.add(webScripts.inject(uiFragment, resource)));

        return fragments;
    }

    private void injectActionsFormScript(Class<?> clazz) {
        ActionsFormScript script = clazz.getAnnotation(ActionsFormScript.class);
        Resource resource = resourceLoader.getResource("classpath:" + script.value());
        if (!resource.exists()) {
            throw new IllegalArgumentException(
                    "Resource specified in @ActionsFormScript annotation [" + resource.getDescription()
                            + "] does not exists");
        }
        // Form scripts always go into the PWE fragment; the annotation supplies only the resource
        // path.
        scripts.add(webScripts.inject(UIFragment.PWE, resource));
    }
}
