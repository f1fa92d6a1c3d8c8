package com.valdador.pwfl.configuration.dto;

import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: root.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoRoot extends ConfigurationDtoSystemRoot {

    private ConfigurationDtoListContainer<PluginConfigurationDtoRoot> plugins = new ConfigurationDtoListContainer<>();

    /**
     * Format of dates carried as text in the transfer (e.g. substitution start and finish).
     */
    public static final org.joda.time.format.DateTimeFormatter DATE_TIME_FORMATTER = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Selected views of both access levels; an absent or unselected views section gives none.
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public java.util.List<ConfigurationDtoView> getSelectedViews() {
        java.util.List<ConfigurationDtoView> views = new java.util.ArrayList<>();
        if (getViews() == null || !getViews().getMetadata().isSelected()) {
            return views;
        }
        if (getViews().getPrivateViews() != null && getViews().getPrivateViews().getMetadata().isSelected()) {
            views.addAll(getViews().getPrivateViews().getOnlySelectedElements());
        }
        if (getViews().getPublicViews() != null && getViews().getPublicViews().getMetadata().isSelected()) {
            views.addAll(getViews().getPublicViews().getOnlySelectedElements());
        }
        return views;
    }
}
