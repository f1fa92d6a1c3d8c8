/*
 * Registers the Azure chat service as the Spring bean azureLlmService, wired to whichever
 * LlmInstructionProvider Spring injects. Endpoint and key come from environment variables read
 * once when the class loads, so changes need a restart. Without AZURE_OPENAI_ENDPOINT the default
 * endpoint is used, and without AZURE_OPENAI_API_KEY the key is null.
 */
package com.valdador.pwfl.prompting.azure;

import com.valdador.pwfl.prompting.api.LlmInstructionProvider;
import com.valdador.pwfl.prompting.api.LlmService;

import java.util.Objects;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
class AzureOpenAiLlmServiceConfig {

    private static final String DEFAULT_AZURE_AI_ENDPOINT = "https://llm-endpoint.example";
    // The environment variable points the service at another endpoint.
    private static final String AZURE_AI_ENDPOINT = Objects.requireNonNullElse(System.getenv("AZURE_OPENAI_ENDPOINT"), DEFAULT_AZURE_AI_ENDPOINT);
    private static final String AZURE_AI_API_KEY = System.getenv("AZURE_OPENAI_API_KEY");

    @Bean("azureLlmService")
    LlmService azureOpenAiLlmService(LlmInstructionProvider llmInstructionProvider) {
        AzureOpenAiConfig config = new AzureOpenAiConfig(AZURE_AI_ENDPOINT, AZURE_AI_API_KEY, AzureLlmModel.GPT_4O_MINI, AzureApiVersion.PREVIEW_2025_04_01);
        // Each bean gets its own default RestTemplate.
        return new AzureOpenAiLlmService(llmInstructionProvider, config, new RestTemplate());
    }

}
