package com.valdador.pwfl.api.workflow.process.map.builder;

import com.valdador.pwfl.api.workflow.process.map.Process;
import com.valdador.pwfl.impl.handler.CancellationHandler;
import com.valdador.pwfl.impl.status.StatusService;

import java.util.Locale;

import lombok.Builder;
import lombok.Getter;

/**
 * Builds a process map from a user's prompt with a language model, starting from the map the user
 * has now.
 */
public interface LlmProcessMapBuilder {

    /**
     * @throws com.valdador.pwfl.impl.assistant.GenerationCancelledException when the caller
     *         cancelled the generation through the context's handler
     */
    ProcessBuildResult buildProcessMapFromPrompt(Context context);

    /**
     * Input of one generation: the prompt, the current map, the user's locale, where progress goes
     * and the handle that can cancel it.
     */
    @Getter
    @Builder
    class Context {
        private final String prompt;
        private final Process process;
        private final Locale locale;
        private final StatusService statusService;
        private final CancellationHandler cancellationHandler;
    }
}
