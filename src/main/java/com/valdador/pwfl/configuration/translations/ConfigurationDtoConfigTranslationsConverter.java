/*
 * Turns a list of config element translation DTOs into a pretty-printed JSON array string, with
 * one object per translation holding its source, key, field type and a value field named after the
 * language tag. The key is computed by the import translations service rather than read from the
 * DTO.
 */
package com.valdador.pwfl.configuration.translations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdador.pwfl.translation.ImportConfigElementTranslationsService;
import com.valdador.pwfl.translation.dto.ConfigElementTranslationDto;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Convert ConfigElementTranslationDto objects list to json string format.
 */
class ConfigurationDtoConfigTranslationsConverter {

    public static String toJsonValue(List<ConfigElementTranslationDto> modifiedTranslations, String languageTag) throws JsonProcessingException {
        // The service is fetched from the Spring context because a static method has no injected
        // fields to use.
        ImportConfigElementTranslationsService importService = SpringContext.getBean(ImportConfigElementTranslationsService.class);

        List<ObjectNode> translationNodes = new ArrayList<>();
        ObjectMapper objectMapper = new ObjectMapper();
        for (ConfigElementTranslationDto translation : modifiedTranslations) {
            ObjectNode translationNode = objectMapper.createObjectNode();
            translationNode.put("source", translation.getSource().name());
            translationNode.put("key", importService.getConfigElementTranslationKey(translation));
            translationNode.put("translatedFieldType", translation.getTranslatedFieldType().name());
            // The field name carries the language, so for tag "de" the value lands under
            // "value_de". An empty input list gives an empty JSON array.
            translationNode.put("value_" + languageTag, translation.getValue());
            translationNodes.add(translationNode);
        }
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(translationNodes);
    }
}
