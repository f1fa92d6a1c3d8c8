/*
 * Spring component that builds an Azure OpenAI LlmService for a given instruction provider, with a
 * fixed model and API version and a new RestTemplate on each create call. The endpoint and key are
 * read from the environment once, when the class is initialised, so later changes to the
 * environment are not seen.
 */
package com.valdador.pwfl.prompting.azure;

import com.valdador.pwfl.prompting.api.LlmInstructionProvider;
import com.valdador.pwfl.prompting.api.LlmService;
import com.valdador.pwfl.prompting.api.LlmServiceFactory;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
class AzureOpenAiLlmServiceFactory implements LlmServiceFactory {

    private static final String DEFAULT_AZURE_AI_ENDPOINT = "https://llm-endpoint.example";
    // The environment variable points the service at another endpoint.
    private static final String AZURE_AI_ENDPOINT = Objects.requireNonNullElse(System.getenv("AZURE_OPENAI_ENDPOINT"), DEFAULT_AZURE_AI_ENDPOINT);
    /**
     * Null when the variable is unset, because no fallback applies here, unlike the endpoint.
     */
    private static final String AZURE_AI_API_KEY = System.getenv("AZURE_OPENAI_API_KEY");

    @Override
    public LlmService create(LlmInstructionProvider llmInstructionProvider) {
        AzureOpenAiConfig config = new AzureOpenAiConfig(
                AZURE_AI_ENDPOINT,
                AZURE_AI_API_KEY,
                AzureLlmModel.GPT_4O_MINI,
                AzureApiVersion.PREVIEW_2025_04_01
        );

        return new AzureOpenAiLlmService(llmInstructionProvider, config, new RestTemplate());
    }
}
