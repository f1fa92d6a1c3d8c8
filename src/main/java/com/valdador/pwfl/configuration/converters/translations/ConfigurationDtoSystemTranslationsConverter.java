/*
 * Serializes system translations into a pretty-printed JSON array for one language. Each object
 * carries source, scope, key and the value under "value_" plus the language tag.
 */
package com.valdador.pwfl.configuration.converters.translations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdador.pwfl.translation.dto.SystemTranslationDto;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationDtoSystemTranslationsConverter {

    public static String toJsonValue(List<SystemTranslationDto> modifiedTranslations,
                                     String languageTag) throws JsonProcessingException {
        List<ObjectNode> translationNodes = new ArrayList<>();
        ObjectMapper objectMapper = new ObjectMapper();

        for (SystemTranslationDto translation : modifiedTranslations) {
            ObjectNode translationNode = objectMapper.createObjectNode();
            // Source is already a string here, while scope is an enum and is written by its
            // constant name.
            translationNode.put("source", translation.getSource());
            translationNode.put("scope", translation.getScope().name());
            translationNode.put("key", translation.getKey());
            translationNode.put("value_" + languageTag, translation.getValue());
            translationNodes.add(translationNode);
        }

        // ObjectNode keeps insertion order, so the array follows the input list's order and each
        // object's fields appear as source, scope, key, value.
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(translationNodes);
    }
}
