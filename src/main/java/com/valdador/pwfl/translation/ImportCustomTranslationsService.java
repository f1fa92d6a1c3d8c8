/*
 * Declares translation imports from Excel file bytes or a JSON tree, each returning an
 * ImportTranslationsResult.
 */
package com.valdador.pwfl.translation;

import com.fasterxml.jackson.databind.JsonNode;

public interface ImportCustomTranslationsService {

    ImportTranslationsResult importTranslationsFromExcel(byte[] excelFileData);

    ImportTranslationsResult importTranslationsFromJson(JsonNode jsonData);
}
