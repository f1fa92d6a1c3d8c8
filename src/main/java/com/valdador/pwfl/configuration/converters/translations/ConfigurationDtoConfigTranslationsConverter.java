/*
 * Serializes config element translations into a pretty-printed JSON array for one language. Each
 * object holds the translation's source, a key computed by ImportConfigElementTranslationsService,
 * the translated field type and the value.
 */
package com.valdador.pwfl.configuration.converters.translations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdador.pwfl.translation.ImportConfigElementTranslationsService;
import com.valdador.pwfl.translation.dto.ConfigElementTranslationDto;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationDtoConfigTranslationsConverter {

    public static String toJsonValue(List<ConfigElementTranslationDto> modifiedTranslations,
                                     String languageTag) throws JsonProcessingException {
        // The service is fetched from the Spring context on every call, so the context must be
        // running before this static method is used.
        ImportConfigElementTranslationsService importService = SpringContext.getBean(ImportConfigElementTranslationsService.class);
        List<ObjectNode> translationNodes = new ArrayList<>();
        ObjectMapper objectMapper = new ObjectMapper();

        for (ConfigElementTranslationDto translation : modifiedTranslations) {
            ObjectNode translationNode = objectMapper.createObjectNode();
            translationNode.put("source", translation.getSource().name());
            translationNode.put("key", importService.getConfigElementTranslationKey(translation));
            translationNode.put("translatedFieldType", translation.getTranslatedFieldType().name());
            // The value's field name carries the language: languageTag "de" gives the field
            // "value_de". A null value is written as JSON null.
            translationNode.put("value_" + languageTag, translation.getValue());
            translationNodes.add(translationNode);
        }

        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(translationNodes);
    }
}
