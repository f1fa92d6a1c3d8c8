/*
 * Rebuilds a process map from a user's prompt in one JSON round trip with the model. The current
 * Process is mapped into the private answer records and written as JSON. That JSON is sent with
 * the prompt, and the reply is read back into the same records and turned into a new Process plus
 * the model's summary. toAnswer and toProcess/toCondition mirror each other, so a field added to
 * the map model must be added in both directions and in the instruction text. Failures while
 * writing or reading JSON are rethrown as IllegalStateException.
 */
package com.valdador.pwfl.api.workflow.process.map.builder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.api.workflow.process.map.AcceptButton;
import com.valdador.pwfl.api.workflow.process.map.Activity;
import com.valdador.pwfl.api.workflow.process.map.JoinType;
import com.valdador.pwfl.api.workflow.process.map.Process;
import com.valdador.pwfl.api.workflow.process.map.Variable;
import com.valdador.pwfl.api.workflow.process.map.VariableRef;
import com.valdador.pwfl.api.workflow.process.map.VariableRefType;
import com.valdador.pwfl.api.workflow.process.map.VariableType;
import com.valdador.pwfl.api.workflow.process.map.transition.Gateway;
import com.valdador.pwfl.api.workflow.process.map.transition.GatewayType;
import com.valdador.pwfl.api.workflow.process.map.transition.Transition;
import com.valdador.pwfl.api.workflow.process.map.transition.condition.ButtonCondition;
import com.valdador.pwfl.api.workflow.process.map.transition.condition.Condition;
import com.valdador.pwfl.api.workflow.process.map.transition.condition.ConditionJoinType;
import com.valdador.pwfl.api.workflow.process.map.transition.condition.GroupCondition;
import com.valdador.pwfl.api.workflow.process.map.transition.condition.Operator;
import com.valdador.pwfl.api.workflow.process.map.transition.condition.SimpleCondition;
import com.valdador.pwfl.prompting.LlmService;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Asks the model for the whole new map as one JSON object (the current map and the prompt go in,
 * the changed map and a summary come back) and turns the answer into the map model. The
 * cancellation handle is checked before and after the model call.
 */
@Slf4j
@RequiredArgsConstructor
public class LlmProcessMapBuilderImpl implements LlmProcessMapBuilder {

    /**
     * The only format specifier is the %s for the user's language, filled with its English display
     * name; for example, Locale.GERMAN gives "German". A literal percent sign added here would
     * need to be written as %%. The enum values listed must match the Java constant names, because
     * Jackson reads enums by name and an unknown value fails the parse.
     */
    private static final String INSTRUCTION = """
            You are an assistant that edits business process maps. You get the current process map as JSON and the user's request.
            Return the whole process map after the requested change as one JSON object, with no other text:
            {
              "summary": "one or two sentences telling what you changed, in the language of the user",
              "process": {
                "id": "process_id", "name": "Process name",
                "variables": [{"id": "variable_id", "name": "Variable name", "type": "STRING|INTEGER|FLOAT|BOOLEAN|DATE|DATE_TIME"}],
                "activities": [{"id": "activity_id", "name": "Activity name", "joinType": "AND|XOR|null",
                                "variableRefs": [{"id": "variable_id", "type": "UPDATE|VIEW", "position": 0}],
                                "acceptButtons": [{"id": "button_id", "name": "Button label", "targetActivityId": "activity_id"}]}],
                "gateways": [{"id": "gateway_id", "type": "AND|XOR"}],
                "transitions": [{"id": "transition_id", "sourceId": "activity_or_gateway_id", "targetId": "activity_or_gateway_id",
                                 "condition": null}]
              }
            }
            A condition is null or one of: {"type": "button", "acceptButtonId": "button_id"},
            {"type": "simple", "variableId": "variable_id", "operator": "EQUAL|NOT_EQUAL|GREATER|GREATER_OR_EQUAL|LESS|LESS_OR_EQUAL", "value": "text"},
            {"type": "group", "conditionJoinType": "AND|OR", "conditions": [ ... ]}.
            Keep the ids of the elements you do not change. Ids are lower case words joined with "_", without national characters, and unique.
            Names are in the language of the user (%s). Connect the activities with transitions in their order.
            """;

    private final LlmService llmService;
    /**
     * Initialized inline, so Lombok's generated constructor takes only llmService.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public ProcessBuildResult buildProcessMapFromPrompt(Context context) {
        // Checked first so that a cancelled build does no serialization and no model call.
        context.getCancellationHandler().throwIfCancelled();
        context.getStatusService().sendStatusUpdate("Generating process map");
        String currentMap;
        try {
            currentMap = objectMapper.writeValueAsString(toAnswer(context.getProcess()));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write the current process map", e);
        }
        // A null locale falls back to the JVM default locale, so the instruction always names some
        // language.
        Locale locale = Optional.ofNullable(context.getLocale()).orElse(Locale.getDefault());
        // The instruction goes as the system message, and the current map and the request go
        // together as the user message.
        String answer = llmService.chatForJson(INSTRUCTION.formatted(locale.getDisplayLanguage(Locale.ENGLISH)),
                "Current process map:\n" + currentMap + "\n\nRequest:\n" + context.getPrompt());
        // Checked again after the model call, so that a build cancelled while waiting throws here
        // instead of parsing the answer and reporting success.
        context.getCancellationHandler().throwIfCancelled();
        context.getStatusService().sendStatusUpdate("Process map generated");
        try {
            // Everything inside this try is wrapped into one error that carries the raw answer.
            // This covers malformed JSON, a missing "process" object (null passed to toProcess)
            // and an unknown condition type thrown by toCondition.
            Answer parsed = objectMapper.readValue(answer, Answer.class);
            return new ProcessBuildResult(toProcess(parsed.process()), parsed.summary());
        } catch (Exception e) {
            throw new IllegalStateException("The model's answer is no process map: " + answer, e);
        }
    }

    /**
     * Top-level shape of the model's reply. Unknown fields are ignored, so extra keys from the
     * model do not fail the parse.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record Answer(String summary, ProcessAnswer process) {
    }

    /**
     * Used in both directions: it is written to describe the current map and read back as the
     * changed map. Any list may come back null if the model omits it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record ProcessAnswer(String id, String name, List<VariableAnswer> variables, List<ActivityAnswer> activities,
            List<GatewayAnswer> gateways, List<TransitionAnswer> transitions) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    record VariableAnswer(String id, String name, VariableType type) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    record ActivityAnswer(String id, String name, JoinType joinType, List<VariableRefAnswer> variableRefs,
            List<AcceptButtonAnswer> acceptButtons) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    record VariableRefAnswer(String id, VariableRefType type, Integer position) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    record AcceptButtonAnswer(String id, String name, String targetActivityId) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    record GatewayAnswer(String id, GatewayType type) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    record TransitionAnswer(String id, String sourceId, String targetId, ConditionAnswer condition) {
    }

    /**
     * A flat union of all condition kinds: type selects which fields are read, and the fields of
     * the other kinds stay null. For "group", conditions nests further ConditionAnswer objects.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record ConditionAnswer(String type, String acceptButtonId, String variableId, Operator operator, String value,
            ConditionJoinType conditionJoinType, List<ConditionAnswer> conditions) {
    }

    /**
     * Treats a list the model left out as empty, so the builders below can iterate without null
     * checks.
     */
    private static <T> List<T> orEmpty(List<T> list) {
        return list != null ? list : List.of();
    }

    /**
     * Copies the answer into a new Process, keeping the list order of variables, activities,
     * gateways and transitions. Ids and cross-references such as sourceId or targetActivityId are
     * copied as given and are not resolved here.
     */
    private Process toProcess(ProcessAnswer answer) {
        Process process = new Process(answer.id(), answer.name());
        orEmpty(answer.variables()).forEach(v -> process.getVariables().add(new Variable(v.type(), v.id(), v.name())));
        for (ActivityAnswer a : orEmpty(answer.activities())) {
            Activity activity = new Activity(a.id(), a.name(), a.joinType());
            orEmpty(a.variableRefs()).forEach(r -> activity.getVariableRefs().add(new VariableRef(r.id(), r.type(), r.position())));
            orEmpty(a.acceptButtons()).forEach(b -> activity.getAcceptButtons().add(new AcceptButton(b.id(), b.name(), b.targetActivityId())));
            process.getActivities().add(activity);
        }
        orEmpty(answer.gateways()).forEach(g -> process.getGateways().add(new Gateway(g.id(), g.type())));
        orEmpty(answer.transitions()).forEach(t -> process.getTransitions()
                .add(new Transition(t.id(), t.sourceId(), t.targetId(), toCondition(t.condition()))));
        return process;
    }

    /**
     * A null condition or a missing type yields a transition with no condition. A group recurses
     * into its children; for example, a group of two "simple" entries becomes a GroupCondition
     * holding two SimpleConditions.
     */
    private Condition toCondition(ConditionAnswer answer) {
        if (answer == null || answer.type() == null) {
            return null;
        }
        return switch (answer.type()) {
            case "button" -> new ButtonCondition(answer.acceptButtonId());
            case "simple" -> new SimpleCondition(answer.variableId(), answer.operator(), answer.value());
            case "group" -> new GroupCondition(answer.conditionJoinType(),
                    orEmpty(answer.conditions()).stream().map(this::toCondition).toList());
            // Thrown inside the parse's try block, so the caller sees it wrapped in
            // IllegalStateException together with the raw answer.
            default -> throw new IllegalArgumentException("Invalid condition type: " + answer.type());
        };
    }

    /**
     * Reverse of toProcess, used to show the model the map it should edit and keep ids for.
     */
    private ProcessAnswer toAnswer(Process process) {
        return new ProcessAnswer(process.getId(), process.getName(),
                process.getVariables().stream().map(v -> new VariableAnswer(v.getId(), v.getName(), v.getType())).toList(),
                process.getActivities().stream().map(a -> new ActivityAnswer(a.getId(), a.getName(), a.getJoinType(),
                        a.getVariableRefs().stream().map(r -> new VariableRefAnswer(r.getId(), r.getType(), r.getPosition())).toList(),
                        a.getAcceptButtons().stream().map(b -> new AcceptButtonAnswer(b.getId(), b.getName(), b.getTargetActivityId())).toList()))
                        .toList(),
                process.getGateways().stream().map(g -> new GatewayAnswer(g.getId(), g.getGatewayType())).toList(),
                process.getTransitions().stream().map(t -> new TransitionAnswer(t.getId(), t.getSourceId(), t.getTargetId(),
                        toAnswer(t.getCondition()))).toList());
    }

    /**
     * A group's operator is written to conditionJoinType. A null condition, or a type not matched
     * here, yields null and is sent as "condition": null.
     */
    private ConditionAnswer toAnswer(Condition condition) {
        if (condition instanceof ButtonCondition c) {
            return new ConditionAnswer("button", c.getAcceptButtonId(), null, null, null, null, null);
        }
        if (condition instanceof SimpleCondition c) {
            return new ConditionAnswer("simple", null, c.getVariableId(), c.getOperator(), c.getValue(), null, null);
        }
        if (condition instanceof GroupCondition c) {
            return new ConditionAnswer("group", null, null, null, null, c.getOperator(),
                    c.getConditions().stream().map(this::toAnswer).toList());
        }
        return null;
    }
}
