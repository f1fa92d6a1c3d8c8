/*
 * Declares system translation import from Excel file bytes or a JSON tree, with both returning an
 * ImportTranslationsResult.
 */
package com.valdador.pwfl.translation;

import com.fasterxml.jackson.databind.JsonNode;

public interface ImportSystemTranslationsService {

    ImportTranslationsResult importTranslationsFromExcel(byte[] excelFileData);

    ImportTranslationsResult importTranslationsFromJson(JsonNode jsonData);

}
