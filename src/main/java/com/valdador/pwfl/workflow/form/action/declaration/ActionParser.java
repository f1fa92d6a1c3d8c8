/*
 * Turns one JSON object node into an ActionDeclaration. It reads the id, optional target, inactive
 * flag, condition and parameters using helpers inherited from ComponentParser.
 */
package com.valdador.pwfl.workflow.form.action.declaration;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.ActionTarget;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ActionParser extends ComponentParser<ActionDeclaration> {

    @Override
    public ActionDeclaration deserialize(JsonNode objNode) {
        String actionId = asString(objNode, "id");
        JsonNode targetNode = objNode.get("target");
        boolean inactive = asBoolean(objNode, "inactive");
        // A missing target key and an explicit JSON null both give null here, and the
        // ActionDeclaration constructor then substitutes the form target. Otherwise the target
        // takes its id and type strings from the nested object.
        ActionTarget target = targetNode == null || targetNode.isNull() ? null
                : new ActionTarget(asString(targetNode, "id"), readDestinationType(targetNode));
        ActionDeclaration action = new ActionDeclaration(actionId, target, readCondition(objNode), inactive);

        action.setParameters(readParameters(objNode.get("parameters")));

        return action;
    }

    private ActionDestination.Type readDestinationType(JsonNode targetNode) {
        return ActionDestination.Type.forType(asString(targetNode, "type"));
    }
}
