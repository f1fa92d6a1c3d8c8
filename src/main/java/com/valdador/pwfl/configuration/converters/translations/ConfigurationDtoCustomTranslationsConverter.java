/*
 * Serializes custom translations into a pretty-printed JSON array for one language. Each object
 * holds the fixed source "custom-messages", the translation's key and its value under a
 * language-specific field name.
 */
package com.valdador.pwfl.configuration.converters.translations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdador.pwfl.translation.dto.CustomTranslationDto;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationDtoCustomTranslationsConverter {

    public static String toJsonValue(List<CustomTranslationDto> translations,
                                     String languageTag) throws JsonProcessingException {
        List<ObjectNode> translationNodes = new ArrayList<>();
        ObjectMapper objectMapper = new ObjectMapper();

        for (CustomTranslationDto translation : translations) {
            ObjectNode translationNode = objectMapper.createObjectNode();
            // Unlike config and system translations, the source is not read from the DTO; every
            // entry gets "custom-messages".
            translationNode.put("source", "custom-messages");
            translationNode.put("key", translation.getKey());
            translationNode.put("value_" + languageTag, translation.getValue());
            translationNodes.add(translationNode);
        }

        // An empty input list yields an empty JSON array.
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(translationNodes);
    }
}
