/*
 * Connection settings: endpoint, API key, model and API version for requests.
 */
package com.valdador.pwfl.prompting.azure;

record AzureOpenAiConfig(String endpoint, String apiKey, AzureLlmModel model, AzureApiVersion version) {
}
