/*
 * Registers LlmProcessMapBuilderImpl as the Spring bean for the LlmProcessMapBuilder interface,
 * wiring in the LlmService bean from the context.
 */
package com.valdador.pwfl.workflow.editor.map;

import com.valdador.pwfl.api.workflow.process.map.builder.LlmProcessMapBuilder;
import com.valdador.pwfl.api.workflow.process.map.builder.LlmProcessMapBuilderImpl;
import com.valdador.pwfl.prompting.LlmService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class LlmProcessMapBuilderConfig {

    /**
     * The bean name comes from the method name, llmProcessMapBuilderImpl.
     */
    @Bean
    LlmProcessMapBuilder llmProcessMapBuilderImpl(LlmService llmService) {
        return new LlmProcessMapBuilderImpl(llmService);
    }
}
