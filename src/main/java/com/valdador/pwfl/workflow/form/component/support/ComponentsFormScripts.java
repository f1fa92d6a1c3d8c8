/*
 * After components are registered, looks up the source class of each newly registered component.
 * For classes carrying ComponentsFormScript, it loads the classpath resource the annotation names
 * and injects it into the PWE UI fragment. Each injection result is added to the scripts list
 * inherited from AbstractScripts.
 */
package com.valdador.pwfl.workflow.form.component.support;

import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.web.ui.UIFragment;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.support.AbstractScripts;
import com.valdador.pwfl.workflow.form.component.annotation.ComponentsFormScript;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class ComponentsFormScripts extends AbstractScripts {

    private Logger logger = LoggerFactory.getLogger(getClass());

    public ComponentsFormScripts(ResourceLoader resourceLoader, WorkflowComponentRegistry componentRegistry, WebScripts webScripts) {
        super(resourceLoader, componentRegistry, webScripts);
    }

    @Override
    public void injectScripts(RegistrationSummary summary) {
        // Only components in this registration summary are handled, not every component in the
        // registry.
        for (WorkflowComponent definition : summary.getRegisteredComponents()) {
            Class<?> source = componentRegistry.getComponentSourceClass(definition);
            injectScript(source);
        }
    }

    protected void injectScript(Class<?> clazz) {
        // Classes without the annotation are skipped without any message.
        if (clazz.isAnnotationPresent(ComponentsFormScript.class)) {
            injectFormScript(clazz);
        }
    }

    private void injectFormScript(Class<?> clazz) {
        ComponentsFormScript script = clazz.getAnnotation(ComponentsFormScript.class);
        // The annotation value is always resolved on the classpath.
        Resource resource = resourceLoader.getResource("classpath:" + script.value());
        // A missing resource throws, which ends the loop; scripts already added for earlier
        // components stay in the list.
        if (!resource.exists()) {
            throw new IllegalArgumentException("Resource specified in @ComponentsFormScript annotation [" + resource.getDescription() + "] does not exists");
        }
        scripts.add(webScripts.inject(UIFragment.PWE, resource));
    }

}
