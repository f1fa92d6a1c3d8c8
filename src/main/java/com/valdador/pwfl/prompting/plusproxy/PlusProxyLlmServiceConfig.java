/*
 * Registers the proxy-backed LlmService as the bean named "plusProxyLlmService". It is built from
 * the injected instruction provider, the proxy application service and a new RestTemplate with
 * default settings. Callers that need this implementation can select it by that name.
 */
package com.valdador.pwfl.prompting.plusproxy;

import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationService;
import com.valdador.pwfl.prompting.api.LlmInstructionProvider;
import com.valdador.pwfl.prompting.api.LlmService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
class PlusProxyLlmServiceConfig {

    @Bean("plusProxyLlmService")
    LlmService plusProxyLlmService(LlmInstructionProvider llmInstructionProvider, PlusProxyApplicationService plusProxyApplicationService) {
        return new PlusProxyLlmService(llmInstructionProvider, plusProxyApplicationService, new RestTemplate());
    }
}
