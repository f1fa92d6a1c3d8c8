/*
 * Top node of the transfer tree, holding one container per configuration section, each created as
 * an empty container so a new root has no null sections. Each section carries its own metadata, so
 * each can be selected or left out on its own. getSelectedUsers reads the users section and
 * returns the user names of the users that the container reports as selected. It is marked with
 * JsonIgnore, so Jackson does not write it out as a property.
 */
package com.valdador.pwfl.configuration.dto;

import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoArchiveContainer;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboard;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoSetsContainer;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskCategory;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoStructureContainer;
import com.valdador.pwfl.configuration.dto.translations.ConfigurationDtoAvailableLanguage;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomainsContainer;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroupsContainer;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoPasswordPolicyContainer;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUsersContainer;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewsContainer;
import com.valdador.pwfl.configuration.dto.workflow.ConfigurationDtoWorkflowContainer;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: system root.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoSystemRoot extends ConfigurationDtoConfigObject {

    /**
     * Sections start as empty containers rather than null, but setters can replace them, so
     * getSelectedUsers still checks users for null.
     */
    private ConfigurationDtoUsersContainer users = new ConfigurationDtoUsersContainer();
    private ConfigurationDtoGroupsContainer groups = new ConfigurationDtoGroupsContainer();
    private ConfigurationDtoDomainsContainer domains = new ConfigurationDtoDomainsContainer();
    private ConfigurationDtoStructureContainer structure = new ConfigurationDtoStructureContainer();
    private ConfigurationDtoArchiveContainer archive = new ConfigurationDtoArchiveContainer();
    private ConfigurationDtoWorkflowContainer workflow = new ConfigurationDtoWorkflowContainer();
    private ConfigurationDtoViewsContainer views = new ConfigurationDtoViewsContainer();
    /**
     * Dashboards, scheduled tasks and translations use the generic list container, whose
     * getOnlySelectedElements skips null entries and unselected ones.
     */
    private ConfigurationDtoListContainer<ConfigurationDtoDashboard> dashboards = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoScheduledTaskCategory> scheduledTasks = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoSetsContainer favourites = new ConfigurationDtoSetsContainer();
    private ConfigurationDtoPasswordPolicyContainer passwordPolicy = new ConfigurationDtoPasswordPolicyContainer();
    private ConfigurationDtoListContainer<ConfigurationDtoAvailableLanguage> translations = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoCalendarsContainer calendars = new ConfigurationDtoCalendarsContainer();

    /**
     * Names of the selected users of a selected users section.
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public java.util.List<String> getSelectedUsers() {
        // Starts empty, so a null or deselected users section yields an empty list, never null.
        java.util.List<String> names = new java.util.ArrayList<>();
        // The section flag gates everything: with the users section deselected, even users marked
        // selected are left out.
        if (users != null && users.getMetadata().isSelected()) {
            // Example: users a (selected) and b (unselected) in a selected section give [a]; names
            // keep the order in which the container returns them.
            users.getOnlySelectedElements().forEach(user -> names.add(user.getUserName()));
        }
        return names;
    }
}
