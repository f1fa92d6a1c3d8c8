package com.valdador.plugin.framework.config;

import java.io.File;

import lombok.Getter;

/**
 * Settings of the plugin framework: the directory the plugin bundles are installed in and the
 * directory for the plugins' working files.
 */
@Getter
public class FrameworkConfiguration {

    private final File pluginsDirectory;

    private final File workDirectory;

    public FrameworkConfiguration(File pluginsDirectory, File workDirectory) {
        this.pluginsDirectory = pluginsDirectory;
        this.workDirectory = workDirectory;
    }

    /**
     * The same settings with another work directory (e.g. one per cluster node).
     */
    public FrameworkConfiguration withWorkDirectory(File workDirectory) {
        return new FrameworkConfiguration(pluginsDirectory, workDirectory);
    }
}
