/*
 * Turns custom message translations into a pretty-printed JSON array string, with one object per
 * translation. Each object holds the fixed source "custom-messages", the translation key, and the
 * value under "value_" plus the language tag, so tag "en" gives "value_en".
 */
package com.valdador.pwfl.configuration.translations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdador.pwfl.translation.dto.CustomTranslationDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Convert CustomTranslationDto objects list to json string format.
 */
class ConfigurationDtoCustomTranslationsConverter {

    public static String toJsonValue(List<CustomTranslationDto> translations, String languageTag) throws JsonProcessingException {
        List<ObjectNode> translationNodes = new ArrayList<>();
        ObjectMapper objectMapper = new ObjectMapper();
        for (CustomTranslationDto translation : translations) {
            ObjectNode translationNode = objectMapper.createObjectNode();
            // The source is a constant here, since nothing on the custom DTO is read for it.
            translationNode.put("source", "custom-messages");
            translationNode.put("key", translation.getKey());
            translationNode.put("value_" + languageTag, translation.getValue());
            translationNodes.add(translationNode);
        }
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(translationNodes);
    }
}
