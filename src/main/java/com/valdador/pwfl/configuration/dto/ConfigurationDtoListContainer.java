package com.valdador.pwfl.configuration.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A selectable list node of the configuration transfer tree.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoListContainer<T extends ConfigurationDtoConfigObject> extends ConfigurationDtoConfigObject {

    protected List<T> list = new ArrayList<>();

    /**
     * Elements whose metadata is selected, in list order; a null list gives an empty list.
     */
    @JsonIgnore
    public List<T> getOnlySelectedElements() {
        if (list == null) {
            return new ArrayList<>();
        }
        return list.stream()
                .filter(element -> element != null && element.getMetadata().isSelected())
                .collect(Collectors.toList());
    }
}
