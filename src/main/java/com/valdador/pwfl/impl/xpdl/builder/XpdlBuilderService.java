/*
 * Walks each process of the package model in a fixed order: variables first, then activities and
 * gateways as XPDL activities, then transitions, and finally start and end points. Activities and
 * gateways are collected in one map keyed by id, which transitions use to find both of their ends.
 * The variable types gathered first are what toExpression uses to decide how a compared value is
 * written. Positions come from the matching layout element when it gives them, otherwise from
 * running column counters.
 */
package com.valdador.pwfl.impl.xpdl.builder;

import com.valdador.pwfl.api.workflow.process.map.AcceptButton;
import com.valdador.pwfl.api.workflow.process.map.Activity;
import com.valdador.pwfl.api.workflow.process.map.Process;
import com.valdador.pwfl.api.workflow.process.map.Variable;
import com.valdador.pwfl.api.workflow.process.map.VariableRef;
import com.valdador.pwfl.api.workflow.process.map.VariableRefType;
import com.valdador.pwfl.api.workflow.process.map.VariableType;
import com.valdador.pwfl.api.workflow.process.map.element.ActivityElement;
import com.valdador.pwfl.api.workflow.process.map.element.ProcessElement;
import com.valdador.pwfl.api.workflow.process.map.transition.Gateway;
import com.valdador.pwfl.api.workflow.process.map.transition.Transition;
import com.valdador.pwfl.api.workflow.process.map.transition.condition.ButtonCondition;
import com.valdador.pwfl.api.workflow.process.map.transition.condition.Condition;
import com.valdador.pwfl.api.workflow.process.map.transition.condition.ConditionJoinType;
import com.valdador.pwfl.api.workflow.process.map.transition.condition.GroupCondition;
import com.valdador.pwfl.api.workflow.process.map.transition.condition.SimpleCondition;
import com.valdador.pwfl.api.workflow.process.map.zipped.ZippedPackage;
import com.valdador.pwfl.xpdl.builder.XpdlActivityBuilder;
import com.valdador.pwfl.xpdl.builder.XpdlActivityVariableBuilder;
import com.valdador.pwfl.xpdl.builder.XpdlBuilder;
import com.valdador.pwfl.xpdl.builder.XpdlLinePathBuilder;
import com.valdador.pwfl.xpdl.builder.XpdlParticipantBuilder;
import com.valdador.pwfl.xpdl.builder.XpdlProcessBuilder;
import com.valdador.pwfl.xpdl.builder.XpdlTransitionBuilder;
import com.valdador.pwfl.xpdl.builder.XpdlVariableBuilder;
import com.valdador.pwfl.xpdl.builder.XpdlWorkflowPointBuilder;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Builds the XPDL document of a process map package with its layout: activities become manual
 * activities at their map position, gateways route activities, transitions carry their conditions
 * as expressions over the process variables, and accept buttons set the variable Action, which
 * button conditions compare.
 */
public final class XpdlBuilderService {

    /**
     * The single participant given to every activity, route and workflow point.
     */
    private static final String PARTICIPANT_ID = "uczestnik_1";
    private static final String ACTION_VARIABLE = "Action";
    /**
     * Layout units: with margin 50 and point size 40, the first default column is at 50 + 40 + 50
     * = 140, and each following column is 90 + 50 = 140 further right.
     */
    private static final int ACTIVITY_BLOCK_WIDTH = 90;
    private static final int ACTIVITY_BLOCK_MARGIN = 50;
    /**
     * Gateways go in a row below the default activity row, at y = 50 + 120 = 170.
     */
    private static final int GATEWAY_ROW_OFFSET = 120;
    private static final int WORKFLOW_POINT_SIZE = 40;
    /**
     * Added to a block's y so that line paths meet the block below its top edge.
     */
    private static final int PARTICIPANT_LABEL_OFFSET = 30;

    private XpdlBuilderService() {
    }

    /**
     * The n-th process element lays out the n-th process; the n-th activity element places the
     * n-th activity. Activities without an element, and gateways, are placed in rows.
     */
    public static String buildBy(ZippedPackage zippedPackage) {
        // One timestamp is reused for the package, every process and every variable, so all of
        // them share one creation time.
        LocalDateTime created = LocalDateTime.now();
        XpdlBuilder xpdlBuilder = new XpdlBuilder()
                .withPackageId(zippedPackage.getModel().getId())
                .withPackageName(zippedPackage.getModel().getName())
                .withAuthor("ExampleCorp")
                .withCreated(created);
        List<Process> processes = zippedPackage.getModel().getProcesses();
        List<ProcessElement> elements = zippedPackage.getElement().getProcesses();
        for (int i = 0; i < processes.size(); i++) {
            // A process with no element at the same index gets a fresh ProcessElement, so its
            // activities take their default positions.
            ProcessElement element = i < elements.size() ? elements.get(i) : new ProcessElement();
            xpdlBuilder.addProcess(buildProcess(processes.get(i), element, created));
        }
        return xpdlBuilder.build();
    }

    private static XpdlProcessBuilder buildProcess(Process process, ProcessElement element, LocalDateTime created) {
        // A random directory name for each process, so two builds of the same package differ here.
        XpdlProcessBuilder processBuilder = XpdlProcessBuilder.create(process.getId(), process.getName())
                .withCreated(created)
                .withAttachmentDirectory(UUID.randomUUID().toString())
                .addParticipant(XpdlParticipantBuilder.create(PARTICIPANT_ID, "Uczestnik 1"));

        // Kept for toExpression, where a variable's type decides whether the compared value is
        // quoted.
        Map<String, VariableType> variableTypes = new HashMap<>();
        for (Variable variable : process.getVariables()) {
            variableTypes.put(variable.getId(), variable.getType());
            processBuilder.addVariable(toVariableBuilder(variable)
                    .withCreationDate(created)
                    .withModificationDate(created));
        }

        // Activities and gateways share this map; a gateway with an activity's id replaces that
        // activity here, and transitions then resolve to the gateway.
        Map<String, XpdlActivityBuilder> nodes = new HashMap<>();
        int nextX = ACTIVITY_BLOCK_MARGIN + WORKFLOW_POINT_SIZE + ACTIVITY_BLOCK_MARGIN;
        for (int i = 0; i < process.getActivities().size(); i++) {
            Activity activity = process.getActivities().get(i);
            ActivityElement position = i < element.getActivities().size() ? element.getActivities().get(i) : null;
            // Each coordinate falls back on its own: an element with x = 300 and no y places the
            // activity at (300, 50).
            int x = position != null && position.getX() != null ? position.getX() : nextX;
            int y = position != null && position.getY() != null ? position.getY() : ACTIVITY_BLOCK_MARGIN;
            // The counter advances for every activity, placed or not, so a third activity without
            // an element lands at x = 140 + 2 × 140 = 420.
            nextX += ACTIVITY_BLOCK_WIDTH + ACTIVITY_BLOCK_MARGIN;

            // References are ordered by position, with unpositioned ones last; the flag passed to
            // the builder is false only for VIEW references.
            List<XpdlActivityVariableBuilder> variables = activity.getVariableRefs().stream()
                    .sorted(Comparator.comparing(VariableRef::getPosition, Comparator.nullsLast(Comparator.naturalOrder())))
                    .map(ref -> new XpdlActivityVariableBuilder(ref.getId(), ref.getType() != VariableRefType.VIEW))
                    .toList();
            XpdlActivityBuilder activityBuilder = XpdlActivityBuilder.create(activity.getId(), activity.getName(), PARTICIPANT_ID, x, y)
                    .withVariables(variables)
                    .withJoin(activity.getJoinType() != null ? activity.getJoinType().name() : null);
            for (AcceptButton button : activity.getAcceptButtons()) {
                activityBuilder.addAcceptButton(button.getId());
            }
            nodes.put(activity.getId(), activityBuilder);
            processBuilder.addActivity(activityBuilder);
        }
        int gatewayX = ACTIVITY_BLOCK_MARGIN + WORKFLOW_POINT_SIZE + ACTIVITY_BLOCK_MARGIN;
        for (Gateway gateway : process.getGateways()) {
            // The gateway type name serves as both join and split, and is null when the gateway
            // has no type.
            String type = gateway.getGatewayType() != null ? gateway.getGatewayType().name() : null;
            // Gateways ignore the layout element and step along their own row from x = 140 in
            // steps of 140.
            XpdlActivityBuilder routeBuilder = XpdlActivityBuilder.createRoute(gateway.getId(), PARTICIPANT_ID,
                            gatewayX, ACTIVITY_BLOCK_MARGIN + GATEWAY_ROW_OFFSET)
                    .withJoin(type)
                    .withSplit(type);
            gatewayX += ACTIVITY_BLOCK_WIDTH + ACTIVITY_BLOCK_MARGIN;
            nodes.put(gateway.getId(), routeBuilder);
            processBuilder.addActivity(routeBuilder);
        }

        for (Transition transition : process.getTransitions()) {
            // An unknown source or target makes node throw IllegalArgumentException, which ends
            // the whole build.
            XpdlActivityBuilder from = node(nodes, transition.getSourceId(), transition);
            XpdlActivityBuilder to = node(nodes, transition.getTargetId(), transition);
            // The line runs from the source block's right edge (x + 90) to the target's left edge,
            // both at y + 30, and a second path draws the arrow at the target; a source at (140,
            // 50) and a target at (280, 50) give a line from (230, 80) to (280, 80).
            processBuilder.addTransition(XpdlTransitionBuilder.create(transition.getId(), from.getId(), to.getId())
                    .withCondition(toExpression(transition.getCondition(), variableTypes))
                    .addLinePath(XpdlLinePathBuilder.create()
                            .moveTo(from.getXOffset() + ACTIVITY_BLOCK_WIDTH, from.getYOffset() + PARTICIPANT_LABEL_OFFSET)
                            .lineTo(to.getXOffset(), to.getYOffset() + PARTICIPANT_LABEL_OFFSET)
                            .closePath())
                    .addLinePath(XpdlLinePathBuilder.create()
                            .rightArrow(to.getXOffset(), to.getYOffset() + PARTICIPANT_LABEL_OFFSET)));
        }

        // The flow starts at the activities no transition leads to and ends at those no transition
        // leaves.
        for (XpdlActivityBuilder activity : processBuilder.getActivities()) {
            // Looks through the model's transitions for every activity and gateway, so an element
            // with no transitions at all gets both a start and an end point.
            boolean hasIncoming = process.getTransitions().stream().anyMatch(t -> activity.getId().equals(t.getTargetId()));
            boolean hasOutgoing = process.getTransitions().stream().anyMatch(t -> activity.getId().equals(t.getSourceId()));
            if (!hasIncoming) {
                // The start point sits 50 + 40 = 90 left of the block and 10 lower, so a block at
                // (140, 50) gets it at (50, 60).
                processBuilder.addWorkflowStart(XpdlWorkflowPointBuilder.create(PARTICIPANT_ID, activity.getId(),
                        activity.getXOffset() - ACTIVITY_BLOCK_MARGIN - WORKFLOW_POINT_SIZE, activity.getYOffset() + 10));
            }
            if (!hasOutgoing) {
                // The end point sits 90 + 50 = 140 right of the block's x and 10 lower.
                processBuilder.addWorkflowEnd(XpdlWorkflowPointBuilder.create(PARTICIPANT_ID, activity.getId(),
                        activity.getXOffset() + ACTIVITY_BLOCK_WIDTH + ACTIVITY_BLOCK_MARGIN, activity.getYOffset() + 10));
            }
        }
        return processBuilder;
    }

    private static XpdlActivityBuilder node(Map<String, XpdlActivityBuilder> nodes, String id, Transition transition) {
        XpdlActivityBuilder node = nodes.get(id);
        if (node == null) {
            throw new IllegalArgumentException("Transition " + transition.getId() + " refers to unknown activity or gateway " + id);
        }
        return node;
    }

    private static XpdlVariableBuilder toVariableBuilder(Variable variable) {
        // Exhaustive switch over the variable type; a null type makes the switch throw
        // NullPointerException.
        return switch (variable.getType()) {
            case STRING -> XpdlVariableBuilder.createString(variable.getId(), variable.getName());
            case INTEGER -> XpdlVariableBuilder.createInteger(variable.getId(), variable.getName());
            case FLOAT -> XpdlVariableBuilder.createFloat(variable.getId(), variable.getName());
            case BOOLEAN -> XpdlVariableBuilder.createBoolean(variable.getId(), variable.getName());
            case DATE -> XpdlVariableBuilder.createDate(variable.getId(), variable.getName());
            case DATE_TIME -> XpdlVariableBuilder.createDateTime(variable.getId(), variable.getName());
        };
    }

    /**
     * Condition as an expression: simple conditions compare a variable (numbers and booleans bare,
     * other values quoted), groups are joined with && or || in parentheses, button conditions
     * compare Action with the button id.
     */
    static String toExpression(Condition condition, Map<String, VariableType> variableTypes) {
        // A missing condition gives null, which is passed on to withCondition.
        if (condition == null) {
            return null;
        }
        // A button with id ok gives: Action == "ok".
        if (condition instanceof ButtonCondition buttonCondition) {
            return ACTION_VARIABLE + " == " + quote(buttonCondition.getAcceptButtonId());
        }
        if (condition instanceof SimpleCondition simpleCondition) {
            // A variable not declared in the process has no type here, so its value is quoted as
            // if it were a string.
            VariableType type = variableTypes.get(simpleCondition.getVariableId());
            boolean bare = type == VariableType.INTEGER || type == VariableType.FLOAT || type == VariableType.BOOLEAN;
            // Bare values are only trimmed: an INTEGER amount with GREATER and " 5 " gives amount
            // > 5, while a STRING value goes through quote.
            String value = bare ? simpleCondition.getValue().trim() : quote(simpleCondition.getValue());
            return simpleCondition.getVariableId() + " " + operator(simpleCondition) + " " + value;
        }
        // Anything that is neither a button nor a simple condition is treated as a group; each
        // part gets parentheses and so does the whole, so OR over a and b gives ((a) || (b)), and
        // an empty group gives ().
        GroupCondition groupCondition = (GroupCondition) condition;
        // Any join type other than OR, null included, joins with &&.
        String join = groupCondition.getOperator() == ConditionJoinType.OR ? " || " : " && ";
        return groupCondition.getConditions().stream()
                .map(nested -> toExpression(nested, variableTypes))
                .map(expression -> "(" + expression + ")")
                .collect(Collectors.joining(join, "(", ")"));
    }

    private static String operator(SimpleCondition condition) {
        return switch (condition.getOperator()) {
            case EQUAL -> "==";
            case NOT_EQUAL -> "!=";
            case GREATER -> ">";
            case GREATER_OR_EQUAL -> ">=";
            case LESS -> "<";
            case LESS_OR_EQUAL -> "<=";
        };
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled;
     * a null value becomes an empty quoted string.
     */
    private static String quote(String value) {
        return "\"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }
}
