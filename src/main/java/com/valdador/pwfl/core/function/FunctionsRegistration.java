/*
 * A startup hook that registers the functions found by package scanning, creating their instances
 * from the Spring application context. It then hands the registered result to two script builders,
 * one for web scripts and one for form scripts.
 */
package com.valdador.pwfl.core.function;

import com.google.common.collect.Multimap;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.core.PlusworkflowStartupHookAdapter;
import com.valdador.pwfl.core.function.support.FunctionsFormsScripts;
import com.valdador.pwfl.core.function.support.FunctionsScripts;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.web.ui.WebScripts;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Class that adds registered functions.
 *
 */
@Hook
public class FunctionsRegistration extends PlusworkflowStartupHookAdapter {

    private WebScripts webScripts;
    private FunctionRegistry registry;
    private ApplicationContext applicationContext;


    @Autowired
    public FunctionsRegistration(final FunctionRegistry registry, final ApplicationContext applicationContext, final WebScripts webScripts) {
        this.registry = registry;
        this.applicationContext = applicationContext;
        this.webScripts = webScripts;
    }


    /**
     * Registers every function found under com.valdador, then exposes them to the web scripts.
     * Scripts get only the functions from this discovery, not ones registered elsewhere.
     */
    public void startup() {
        // Discovery needs the application context and a base package before the registry can use
        // it.
        final FunctionsDiscovery discovery = new FunctionsDiscovery(this.applicationContext);
        discovery.setBasePackage("com.valdador");
        // Function classes are instantiated through BeanInstanceFactory over the same application
        // context.
        final InstanceFactory instanceFactory = new BeanInstanceFactory(this.applicationContext);
        // Throws FunctionsException for an invalid class, a bad name or an override clash, which
        // ends startup before any scripts are injected. The multimap is keyed by declaring class.
        final Multimap<Class<?>, Function> registered = this.registry.registerFunctions(discovery, instanceFactory);

        // Add registered functions to web application
        final FunctionsScripts functionsScripts = new FunctionsScripts(this.applicationContext, this.webScripts);
        final FunctionsFormsScripts functionsFormScripts = new FunctionsFormsScripts(this.applicationContext, this.webScripts);
        // Both builders get the same multimap. A merged function appears there as the object
        // created for its class, not the stored function that absorbed its overrides.
        functionsScripts.injectScripts(registered);
        functionsFormScripts.injectScripts(registered);
    }

}
