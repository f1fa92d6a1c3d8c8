/*
 * Runs a database upgrade for the owning plugin each time the module is enabled. initModule
 * resolves the change file path and the project name from the module element, with fallbacks.
 * enable builds an Upgrader from those values, the shared data source and the plugin's context as
 * resource loader, so initModule must run before enable.
 */
package com.valdador.pwfl.plugin.modules;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.upgrader.Upgrader;

import org.springframework.util.StringUtils;

public class UpgraderModule extends ModuleSupport<Void> {

    public static final String NAME = "upgrader";
    private static final String DEFAULT_CHANGEFILE_PATH = "upgrade/changes.xml";
    private String changeFilePath;
    private String project;

    public UpgraderModule() {
        this.project = "";
    }


    @Override
    protected void initModule() throws PluginsException {
        changeFilePath = getChangeLogPath();
        project = getProject();
    }

    private String getChangeLogPath() {
        String changeFilePath = getDefinition().getElement().getAttribute("changes");
        // A null or empty changes attribute falls back to upgrade/changes.xml.
        if (StringUtils.isEmpty(changeFilePath)) {
            return DEFAULT_CHANGEFILE_PATH;
        }
        return changeFilePath;
    }

    private String getProject() {
        String project = getDefinition().getElement().getAttribute("project");
        if (StringUtils.isEmpty(project)) {
            // Without a project attribute, the plugin's name is used as the project.
            return getPlugin().getName();
        } else {
            return project;
        }
    }

    @Override
    public void enable() throws PluginsException {
        final Upgrader upgrader = Upgrader.create()
                .dataSource(DataSourceFactory.getDataSource())
                .project(project)
                .changeFile(changeFilePath)
                .resourceLoader(getPlugin().getContext())
                .build();
        upgrader.setRequiredDbVersion(false);
        upgrader.upgrade();
    }

}
