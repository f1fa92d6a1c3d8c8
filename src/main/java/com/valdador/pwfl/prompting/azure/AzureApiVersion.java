/*
 * API versions the chat URL may name, where value is the query string text.
 */
package com.valdador.pwfl.prompting.azure;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
enum AzureApiVersion {

    PREVIEW_2025_04_01("2025-04-01-preview");

    private final String value;

}
