/*
 * Turns a free-text request into a process map through up to three LlmService chat calls, each
 * using an instruction from LlmProcessMapBuilderInstructionProvider. The first call classifies the
 * request, and an unknown intention aborts with UnknownIntentionException. The second call
 * rewrites the prompt unless the request already carries details. The third call returns a JSON
 * function-call plan that ProcessMapBuilderImpl replays, after which every activity is linked to
 * all process variables.
 */
package com.valdador.pwfl.workflow.editor.map;

import static com.valdador.pwfl.workflow.editor.map.UserIntention.CREATE_PROCESS_WITH_DETAILS;
import static com.valdador.pwfl.workflow.editor.map.UserIntention.UNKNOWN_ACTION;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.prompting.api.LlmResponse;
import com.valdador.pwfl.prompting.api.LlmService;
import com.valdador.pwfl.workflow.process.map.Activity;
import com.valdador.pwfl.workflow.process.map.LlmProcessMapBuilder;
import com.valdador.pwfl.workflow.process.map.Process;
import com.valdador.pwfl.workflow.process.map.Variable;
import com.valdador.pwfl.workflow.process.map.VariableRef;

import java.util.List;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
class LlmProcessMapBuilderImpl implements LlmProcessMapBuilder {

    private final LlmService llmService;
    private final LlmProcessMapBuilderInstructionProvider instructionProvider;
    /**
     * Created here rather than injected, so reply parsing uses Jackson's default settings.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public Process buildProcessMapFromPrompt(String prompt) {
        var userIntention = resolveUserIntention(prompt);
        // Only UNKNOWN_ACTION stops the flow, and a failed classification ends here too, because
        // resolveUserIntention maps every exception to it.
        if (userIntention == UNKNOWN_ACTION) {
            throw new UnknownIntentionException();
        }

        var finalPrompt = getEnhancedPrompt(userIntention, prompt);
        return buildProcessMapFromFinalPrompt(finalPrompt);
    }

    private UserIntention resolveUserIntention(String prompt) {
        try {
            LlmResponse chatResponse = llmService.chat(
                    instructionProvider.resolveUserIntentionInstruction(),
                    prompt
            );

            UserIntentionEvaluation userIntentionEvaluation =
                    objectMapper.readValue(chatResponse.content(), UserIntentionEvaluation.class);

            // valueOf is case-sensitive and throws unless the model's action exactly matches a
            // constant name. For example, "create_process_from_name" fails, and the catch below
            // turns that into UNKNOWN_ACTION.
            return UserIntention.valueOf(userIntentionEvaluation.action());
        } catch (Exception e) {
            log.info("Couldn't resolve user intention from user prompt", e);
        }
        return UNKNOWN_ACTION;
    }

    private String getEnhancedPrompt(UserIntention userIntention, String prompt) {
        // Detailed requests skip enhancement, so the user's own names reach the build step
        // unchanged.
        if (userIntention == CREATE_PROCESS_WITH_DETAILS) {
            return prompt;
        }

        try {
            var chatResponse = llmService.chat(
                    instructionProvider.enhanceUserPromptInstruction(),
                    prompt
            );
            return chatResponse.content();
        } catch (Exception e) {
            log.info("Couldn't enhance user prompt", e);
        }
        // If the chat call fails, the original prompt goes on to the build step, which makes
        // enhancement optional.
        return prompt;
    }

    private Process buildProcessMapFromFinalPrompt(String prompt) {
        try {
            var chatResponse = llmService.chat(
                    instructionProvider.processBuildInstruction(),
                    prompt
            );

            LlmProcessMapBuilderResponse processMapBuilderResponse =
                    objectMapper.readValue(chatResponse.content(), LlmProcessMapBuilderResponse.class);

            ProcessMapBuilderImpl processMapBuilder = new ProcessMapBuilderImpl();
            // Calls are applied in the order the model listed them.
            processMapBuilderResponse.functionCalls().stream().forEach(processMapBuilder::apply);
            // Runs after the whole plan, so variables added by any call are included.
            addVariableRefsToActivities(processMapBuilder);

            return processMapBuilder.getProcess();
        } catch (Exception e) {
            log.info("Couldn't build process map from user prompt", e);
        }
        // Any failure, including unparsable JSON, yields an empty Process instead of an exception.
        return new Process();
    }

    // Every activity gets a reference to every process variable, ordered by the variable's position
    private void addVariableRefsToActivities(ProcessMapBuilderImpl processMapBuilder) {
        // The position i becomes the last constructor argument. Variables [a, b] give refs (a,
        // true, true, 0) and (b, true, true, 1).
        List<VariableRef> variableRefs = IntStream.range(0, processMapBuilder.getProcess().getVariables().size())
                .mapToObj(i -> {
                    Variable variable = processMapBuilder.getProcess().getVariables().get(i);
                    return new VariableRef(variable.getId(), true, true, i);
                })
                .toList();

        for (Activity activity : processMapBuilder.getProcess().getActivities()) {
            activity.getVariableRefs().addAll(variableRefs);
        }
    }
}
