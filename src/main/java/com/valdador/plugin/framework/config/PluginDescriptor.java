package com.valdador.plugin.framework.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * What a plugin descriptor says: key, name, version and module definitions.
 */
@Getter
public class PluginDescriptor {

    private final String key;
    private final String name;
    private final String version;
    private final List<ModuleDefinition> modules = new ArrayList<>();

    public PluginDescriptor(String key, String name, String version) {
        this.key = key;
        this.name = name;
        this.version = version;
    }

}
