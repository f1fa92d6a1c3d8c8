/*
 * Dashboard gadget node for the configuration transfer, holding its name, key, plugin key, a
 * layout and a list of name/value properties. The name goes both to the
 * ConfigurationDtoConfigObject constructor and to this class's own name field.
 */
package com.valdador.pwfl.configuration.dto.dashboards.gadgets;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: dashboard gadget.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDashboardGadget extends ConfigurationDtoConfigObject {

    private String name;
    private String key;
    private String pluginKey;
    private ConfigurationDtoGadgetLayout layout;
    /**
     * Created at field initialisation, before any constructor body runs, so the full constructor
     * can call setList on it without a null check.
     */
    private ConfigurationDtoListContainer<ConfigurationDtoDashboardGadgetProperty> properties = new ConfigurationDtoListContainer<>();

    public ConfigurationDtoDashboardGadget(String name, String key, String pluginKey, ConfigurationDtoGadgetLayout layout, List<ConfigurationDtoDashboardGadgetProperty> properties) {
        super(name);
        this.name = name;
        this.key = key;
        this.pluginKey = pluginKey;
        this.layout = layout;
        this.properties.setList(properties);
    }
}
