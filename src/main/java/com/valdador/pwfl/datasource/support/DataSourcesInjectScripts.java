/*
 * For each component in a registration summary, looks up its data source class and, if that class
 * carries @DataSourceInjectScript, resolves every listed path on the classpath. Each path is
 * injected into the DATASOURCE UI fragment through WebScripts, and the result is added to the
 * inherited scripts collection. A missing resource stops the pass with IllegalArgumentException,
 * and scripts added before that point remain in the collection.
 */
package com.valdador.pwfl.datasource.support;

import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.datasource.annotation.DataSourceInjectScript;
import com.valdador.pwfl.web.ui.UIFragment;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.support.AbstractScripts;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class DataSourcesInjectScripts extends AbstractScripts {

    public DataSourcesInjectScripts(
            ResourceLoader resourceLoader,
            WorkflowComponentRegistry componentRegistry,
            WebScripts webScripts) {
        super(resourceLoader, componentRegistry, webScripts);
    }

    @Override
    public void injectScripts(RegistrationSummary summary) {
        for (WorkflowComponent definition : summary.getRegisteredComponents()) {
            Class<?> source = componentRegistry.getDataSourceClass(definition.getId());
            // Components with no registered data source class are skipped.
            if (source != null) {
                injectScripts(source);
            }
        }
    }

    protected void injectScripts(Class<?> source) {
        DataSourceInjectScript script = source.getAnnotation(DataSourceInjectScript.class);
        // Classes without the annotation contribute nothing.
        if (script == null) {
            return;
        }
        // Paths are handled in annotation order, and an empty array adds nothing.
        for (String scriptPath : script.value()) {
            // Values are classpath-relative, so "js/ds.js" becomes "classpath:js/ds.js".
            Resource resource = resourceLoader.getResource("classpath:" + scriptPath);
            if (!resource.exists()) {
                throw new IllegalArgumentException("Resource specified in @DataSourceInjectScript annotation [" + resource.getDescription() + "] does not exists");
            }
            scripts.add(webScripts.inject(UIFragment.DATASOURCE, resource));
        }
    }

}
