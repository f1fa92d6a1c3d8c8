/*
 * For each component in a registration summary, looks up its data source class and, if that class
 * carries @DataSourceScript, resolves that single path on the classpath. The resource is injected
 * into the DATASOURCE UI fragment through WebScripts, and the result is added to the inherited
 * scripts collection. A missing resource stops the pass with IllegalArgumentException, and classes
 * handled earlier keep their scripts.
 */
package com.valdador.pwfl.datasource.support;

import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.datasource.annotation.DataSourceScript;
import com.valdador.pwfl.web.ui.UIFragment;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.support.AbstractScripts;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class DataSourcesScripts extends AbstractScripts {

    public DataSourcesScripts(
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
        DataSourceScript script = source.getAnnotation(DataSourceScript.class);
        // Data source classes without the annotation add no script.
        if (script == null) {
            return;
        }
        // The annotation value is a classpath-relative path, so "js/ds.js" becomes
        // "classpath:js/ds.js".
        Resource resource = resourceLoader.getResource("classpath:" + script.value());
        if (!resource.exists()) {
            throw new IllegalArgumentException("Resource specified in @DataSourceScript annotation [" + resource.getDescription() + "] does not exists");
        }
        scripts.add(webScripts.inject(UIFragment.DATASOURCE, resource));
    }

}
