/*
 * Registers a plugin's functions with the shared registry when the module is enabled, and injects
 * their UI scripts; disable undoes both. initModule builds the two script helpers from the plugin
 * context, so it must run before enable or disable, which use them. enable discovers functions
 * through that context, keeps the registered instances, and passes the class-to-function multimap
 * to both helpers. disable unregisters each kept function and asks each helper to remove the
 * injections it recorded.
 */
package com.valdador.pwfl.core.function.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.core.function.Function;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.function.FunctionsDiscovery;
import com.valdador.pwfl.core.function.support.FunctionsFormsScripts;
import com.valdador.pwfl.core.function.support.FunctionsScripts;
import com.valdador.pwfl.web.ui.WebScripts;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class FunctionsModule extends ModuleSupport<Void> {
    public static final String NAME = "functions";

    @Autowired
    private FunctionRegistry registry;
    @Autowired
    private WebScripts webScripts;

    private FunctionsScripts functionsScripts;
    private FunctionsFormsScripts functionsFormsScripts;

    /**
     * Starts empty, so calling disable before any successful enable unregisters nothing instead of
     * failing on null.
     */
    private List<Function> functions = Lists.newArrayList();

    protected void initModule() throws PluginsException {
        this.functionsScripts = new FunctionsScripts(getPlugin().getContext(), webScripts);
        this.functionsFormsScripts = new FunctionsFormsScripts(getPlugin().getContext(), webScripts);
    }

    public void enable() {
        try {
            InstanceFactory instanceFactory = new BeanInstanceFactory(getPlugin().getContext());
            Multimap<Class<?>, Function> registered = registry.registerFunctions(new FunctionsDiscovery(getPlugin().getContext()), instanceFactory);
            // Copies the multimap's values so disable has its own list to iterate. If a later
            // injection step throws, this list already holds the registered functions.
            functions = Lists.newArrayList(registered.values());
            functionsScripts.injectScripts(registered);
            functionsFormsScripts.injectScripts(registered);
        } catch (Exception e) {
            throw new InvalidPluginException("Plugin contains invalid function(s)", e);
        }
    }

    public void disable() {
        for (Function function : functions) {
            registry.unregisterFunction(function);
        }
        this.functionsScripts.removeAll();
        this.functionsFormsScripts.removeAll();
    }

}
