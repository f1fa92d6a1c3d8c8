/*
 * Turns system message translations into a pretty-printed JSON array string, with one object per
 * translation holding its source, scope name, key, and the value under "value_" plus the language
 * tag. An empty list yields an empty JSON array.
 */
package com.valdador.pwfl.configuration.translations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdador.pwfl.translation.dto.SystemTranslationDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Convert SystemTranslationDto objects list to json string format.
 */
class ConfigurationDtoSystemTranslationsConverter {

    public static String toJsonValue(List<SystemTranslationDto> modifiedTranslations, String languageTag) throws JsonProcessingException {
        List<ObjectNode> translationNodes = new ArrayList<>();
        ObjectMapper objectMapper = new ObjectMapper();
        for (SystemTranslationDto translation : modifiedTranslations) {
            ObjectNode translationNode = objectMapper.createObjectNode();
            // Unlike the config element converter, source is written as returned, with no name()
            // call.
            translationNode.put("source", translation.getSource());
            translationNode.put("scope", translation.getScope().name());
            translationNode.put("key", translation.getKey());
            // A null value is stored as a JSON null by ObjectNode.put.
            translationNode.put("value_" + languageTag, translation.getValue());
            translationNodes.add(translationNode);
        }
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(translationNodes);
    }
}
