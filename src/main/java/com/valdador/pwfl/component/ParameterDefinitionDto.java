/*
 * Flattens a parameter definition into strings, flags and a JSON-ready default value;
 * fromParameters maps a whole list of definitions.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.core.type.support.JsonSerializable;
import com.valdador.pwfl.translation.LocalizedString;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Serializable view of a parameter definition: texts translated, type given by its name.
 */
@Getter
@Setter
@NoArgsConstructor
public class ParameterDefinitionDto {

    private String id;
    private String name;
    private String description;
    private String type;
    private boolean array;
    private boolean optional;
    private Object defaultValue;

    public ParameterDefinitionDto(ParameterDefinition<?> parameter) {
        this.id = parameter.getId();
        // without a translation the parameter id is shown
        String translatedName = parameter.getName() != null ? LocalizedString.getOrEmpty(parameter.getName()) : null;
        // An empty translation is handled like a missing one, so the id is shown in both cases.
        this.name = translatedName != null && !translatedName.isEmpty() ? translatedName : parameter.getId();
        this.description = LocalizedString.getOrEmpty(parameter.getDescription());
        this.type = parameter.getType().name();
        this.array = parameter.isArray();
        this.optional = parameter.isOptional();
        // The default is serialized only when the type can write JSON; for any other type the DTO
        // carries null, even when a default exists.
        this.defaultValue = parameter.getType() instanceof JsonSerializable
                ? ((JsonSerializable) parameter.getType()).serializeJson(parameter.getDefaultValue())
                : null;
    }

    public static List<ParameterDefinitionDto> fromParameters(List<? extends ParameterDefinition<?>> parameters) {
        // Keeps the input order and builds a new list on each call.
        return parameters.stream()
                .map(ParameterDefinitionDto::new)
                .collect(Collectors.toList());
    }

}
