/*
 * Base for components that attach script resources to web UI fragments and later detach them.
 * Subclasses implement injectScripts to read a registration summary and resolve resources through
 * the loader. Each ScriptInjection returned by webScripts goes into the shared scripts list, which
 * removeAll then walks.
 */
package com.valdador.pwfl.workflow.form.action.support;

import com.google.common.collect.Lists;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.web.ui.ScriptInjection;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.util.List;

import org.springframework.core.io.ResourceLoader;
import org.springframework.util.Assert;

public abstract class AbstractScripts {

    protected final WebScripts webScripts;
    protected final WorkflowComponentRegistry componentRegistry;
    protected final ResourceLoader resourceLoader;
    /**
     * Every injection made by a subclass is recorded here so removeAll can undo it; removeAll does
     * not clear the list afterwards.
     */
    protected List<ScriptInjection> scripts = Lists.newArrayList();

    public AbstractScripts(ResourceLoader resourceLoader, WorkflowComponentRegistry componentRegistry,
                           WebScripts webScripts) {
        Assert.notNull(resourceLoader, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(componentRegistry, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(webScripts, "[Assertion failed] - this argument is required; it must not be null");
        this.webScripts = webScripts;
        this.componentRegistry = componentRegistry;
        this.resourceLoader = resourceLoader;
    }

    public abstract void injectScripts(RegistrationSummary summary);

    public void removeAll() {
        for (ScriptInjection injection : scripts) {
            injection.remove();
        }
    }

}
