/*
 * Binds module type names to their implementing classes in the plugin framework's ModuleFactory.
 * The framework calls registerModules with its factory, and this method registers twelve names,
 * one per module class. Three of the names (logger, hook and persistence-hibernate) come from NAME
 * constants on the module classes, and the other nine are literals written here.
 */
package com.valdador.pwfl.plugin.modules;

import com.valdador.plugin.framework.ModuleFactory;
import com.valdador.plugin.framework.support.module.ModuleRegistrar;
import com.valdador.pwfl.dashboard.internal.gadget.GadgetModule;
import com.valdador.pwfl.favourites.internal.FavouritesHandlersModule;
import com.valdador.pwfl.plugin.modules.audit.PluginAuditModule;
import com.valdador.pwfl.plugin.modules.configurationTransfer.ConfigurationTransferModule;
import com.valdador.pwfl.plugin.modules.dataSourceConfigurationTransfer.DataSourceConfigurationTransferModule;
import com.valdador.pwfl.plugin.modules.dbconfig.DatabaseConnectionConfigModule;
import com.valdador.pwfl.shark.SoapToolAgentModule;

import org.springframework.stereotype.Component;

@Component
public class ModulesRegistrar implements ModuleRegistrar {

    @Override
    public void registerModules(ModuleFactory moduleFactory) {
        // A name given as a literal must match the name used in plugin definitions exactly.
        // Changing it here changes which definitions reach the module.
        moduleFactory.registerModule("upgrader", UpgraderModule.class);
        moduleFactory.registerModule("require", ResourceVersionVerifierModule.class);
        // The logger and hook names come from constants, so renaming LoggerModule.NAME or
        // HookModule.NAME changes the key registered here.
        moduleFactory.registerModule(LoggerModule.NAME, LoggerModule.class);
        moduleFactory.registerModule(HookModule.NAME, HookModule.class);
        moduleFactory.registerModule("database-connection-config", DatabaseConnectionConfigModule.class);
        moduleFactory.registerModule("plugin-configuration-transfer", ConfigurationTransferModule.class);
        moduleFactory.registerModule("gadget", GadgetModule.class);
        moduleFactory.registerModule("plugin-audit-transfer", PluginAuditModule.class);
        // Registered under HibernatePersistenceModule.NAME, which is "persistence-hibernate". The
        // module also uses that name in the bean it registers.
        moduleFactory.registerModule(HibernatePersistenceModule.NAME, HibernatePersistenceModule.class);
        moduleFactory.registerModule("data-source-configuration-transfer", DataSourceConfigurationTransferModule.class);
        moduleFactory.registerModule("favourites-handler", FavouritesHandlersModule.class);
        moduleFactory.registerModule("soap-tool-agent", SoapToolAgentModule.class);
    }

}
