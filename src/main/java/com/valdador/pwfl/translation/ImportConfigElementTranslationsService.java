/*
 * Contract for importing configuration element translations from an Excel file's bytes or a JSON
 * tree, and for deriving an element's translation key.
 */
package com.valdador.pwfl.translation;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.translation.dto.ConfigElementTranslationDto;

public interface ImportConfigElementTranslationsService {

    ImportTranslationsResult importTranslationsFromExcel(byte[] excelFile);
    ImportTranslationsResult importTranslationsFromJson(JsonNode jsonNode);

    String getConfigElementTranslationKey(ConfigElementTranslationDto dto);
}
