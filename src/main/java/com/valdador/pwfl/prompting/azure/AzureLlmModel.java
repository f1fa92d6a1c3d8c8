/*
 * Models the service can target, where id is the deployment name in the URL.
 */
package com.valdador.pwfl.prompting.azure;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
enum AzureLlmModel {

    GPT_4O_MINI("gpt-4o-mini");

    private final String id;

}
