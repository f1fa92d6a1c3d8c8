/*
 * A named category that is itself the list container of its scheduled tasks. The constructor
 * stores the name and also sets it as the container metadata's display value, while the
 * no-argument constructor leaves both unset.
 */
package com.valdador.pwfl.configuration.dto.scheduledTasks;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: scheduled task category.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoScheduledTaskCategory extends ConfigurationDtoListContainer<ConfigurationDtoScheduledTask> {

    private String name;
    private boolean defaultSystemCategory;

    public ConfigurationDtoScheduledTaskCategory(String name) {
        this.name = name;
        getMetadata().setDisplayValue(name);
    }
}
