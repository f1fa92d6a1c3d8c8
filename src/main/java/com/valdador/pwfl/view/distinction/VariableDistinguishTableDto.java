/*
 * Read-only snapshot of a distinction for display, built from the entity by from. The entity's
 * stored value is JSON, which is parsed into condition objects. The record keeps that list and
 * also a formatted text of it in variableValue, which the escaping getter prepares for markup
 * output.
 */
package com.valdador.pwfl.view.distinction;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.talrarex.database.variableDistinguish.VariableDistinguishDisplayFormat;
import com.talrarex.database.variableDistinguish.VariableDistinguishDisplayType;
import com.valdador.pwfl.web.support.distinction.DistinctionUtil;
import com.valdador.pwfl.web.support.distinction.dto.ConditionDto;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public record VariableDistinguishTableDto(
        Long id,
        String color,
        String variableId,
        String variableName,
        VariableDistinguishDisplayType variableViewType,
        VariableDistinguishDisplayFormat variableFormat,
        String variableValue2,
        String variableValue,
        String viewId,
        String backgroundColor,
        List<ConditionDto> conditionDtoList,
        byte[] icon) {

    /**
     * Throws JsonProcessingException if the stored value is not a JSON array of conditions, and no
     * record is built in that case.
     */
    public static VariableDistinguishTableDto from(VariableDistinguishTable distinction, ObjectMapper mapper)
            throws JsonProcessingException {
        // The same parsed list feeds both the formatted text and the unmodifiable condition list,
        // so the two always describe the same conditions.
        List<ConditionDto> conditions = mapper.readValue(
                distinction.getVariableValue(),
                TypeFactory.defaultInstance().constructCollectionType(List.class, ConditionDto.class)
        );
        // Here variableValue is the formatted text, not the raw JSON. The icon array is the
        // entity's own instance and is shared, not copied.
        return new VariableDistinguishTableDto(
                distinction.getId(),
                distinction.getColor(),
                distinction.getVariableId(),
                distinction.getVariableName(),
                distinction.getVariableViewType(),
                distinction.getVariableFormat(),
                distinction.getVariableValue2(),
                DistinctionUtil.formatConditions(conditions),
                distinction.getViewId(),
                distinction.getBackgroundColor(),
                Collections.unmodifiableList(conditions),
                distinction.getIcon()
        );
    }

    /**
     * "<" and ">" are escaped first. Only after that is "[/br]" turned into a real line-break tag,
     * so the tag is not escaped. Example: "a<b[/br]c" becomes "a&lt;b</br>c". Returns null when
     * there is no value.
     */
    public String getVariableValueEscapeXml() {
        return Optional.ofNullable(variableValue)
                .map(value -> value
                        .replace("<", "&lt;")
                        .replace(">", "&gt;")
                        .replace("[/br]", "</br>")
                )
                .orElse(null);
    }

    /**
     * Yields an empty string, never null, when the display type is absent.
     */
    public String getViewVariableViewType() {
        return Optional.ofNullable(variableViewType)
                .map(VariableDistinguishDisplayType::getTranslatedValue)
                .orElse("");
    }

    /**
     * Likewise yields an empty string for an absent format.
     */
    public String getViewVariableFormat() {
        return Optional.ofNullable(variableFormat)
                .map(VariableDistinguishDisplayFormat::getTranslatedValue)
                .orElse("");
    }
}
