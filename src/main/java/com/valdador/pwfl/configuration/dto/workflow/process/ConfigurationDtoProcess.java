/*
 * Holds one process definition's configuration as a tree of child sections: templates, document
 * classes, views, fields, header fields, notifications, replacements, settings and rights. Each
 * child container starts empty, so a new node has non-null, empty sections until a setter replaces
 * them. Lombok generates the getters, setters and no-arg constructor.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: process.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcess extends ConfigurationDtoConfigObject {

    /**
     * The setter changes only this field, not the value the one-argument constructor also passed
     * to the parent.
     */
    private String processDefId;
    private ConfigurationDtoListContainer<ConfigurationDtoProcessDocumentTemplate> templates = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoProcessDocClassesContainer docClasses = new ConfigurationDtoProcessDocClassesContainer();
    private ConfigurationDtoListContainer<ConfigurationDtoDocumentView> documentViews = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoProcessField> fields = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoProcessHeaderField> headerFields = new ConfigurationDtoListContainer<>();
    /**
     * Each notification here carries its own activity and recipient lists, which the export fills
     * for one process.
     */
    private ConfigurationDtoListContainer<ConfigurationDtoProcessNotification> notifications = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoProcessReplacementsContainer replacements = new ConfigurationDtoProcessReplacementsContainer();
    private ConfigurationDtoListContainer<ConfigurationDtoProcessSetting> settings = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoRightsContainer rights = new ConfigurationDtoRightsContainer();

    public ConfigurationDtoProcess(String processDefId) {
        super(processDefId);
        this.processDefId = processDefId;
    }
}
