/*
 * Registers itself with the module factory under the unauthorized-url name. Once initialised, it
 * builds a plugin-scoped path from the owning plugin's key and the module's url attribute. Each
 * getObject call wraps that path in a new UnauthorizedUrl.
 */
package com.valdador.pwfl.plugin.modules;

import com.valdador.plugin.framework.ModuleFactory;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.config.ModuleDefinition;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleRegistrar;
import com.valdador.plugin.framework.support.module.ModuleSupport;

import org.springframework.stereotype.Component;

@Component
public class UnauthorizedUrlModule extends ModuleSupport<UnauthorizedUrl> implements ModuleRegistrar {

    public static final String NAME = "unauthorized-url";

    private String unauthorizedUrl = "";

    @Override
    protected void initModule() throws PluginsException {
        ModuleDefinition definition = getDefinition();
        // For plugin key reports and url attribute login, the stored path is
        // /plugin/reports/login. The attribute is appended as given.
        unauthorizedUrl = "/plugin/" + getPlugin().getPluginDescriptor().getKey() + "/" + ModuleHelper.getAttribute("url", definition);
    }

    @Override
    public UnauthorizedUrl getObject() {
        return new UnauthorizedUrl(unauthorizedUrl);
    }

    @Override
    public void registerModules(ModuleFactory moduleFactory) {
        moduleFactory.registerModule(NAME, UnauthorizedUrlModule.class);
    }
}
