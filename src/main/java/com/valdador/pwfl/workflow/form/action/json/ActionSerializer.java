/*
 * Gson serializer that turns an ActionDeclaration into client JSON by joining it with the
 * registered ActionDefinition of the same id. The id and context variables come from the
 * definition, while the target and condition come from the declaration. Parameters merge the
 * definition's parameter specs with the declared values through ComponentSerializer helpers.
 */
package com.valdador.pwfl.workflow.form.action.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.ActionDefinition;
import com.valdador.pwfl.workflow.form.action.declaration.ActionDeclaration;
import com.valdador.pwfl.workflow.form.component.json.ComponentSerializer;

import java.lang.reflect.Type;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class ActionSerializer extends ComponentSerializer<ActionDeclaration> {

    /**
     * Actions are looked up here on every serialize call, so registry contents are read at
     * serialization time rather than at construction.
     */
    private final WorkflowComponentRegistry componentRegistry;

    @Autowired
    public ActionSerializer(WorkflowComponentRegistry componentRegistry, FunctionRegistry functionRegistry) {
        super(functionRegistry);
        Assert.notNull(componentRegistry, "[Assertion failed] - this argument is required; it must not be null");
        this.componentRegistry = componentRegistry;
    }

    @Override
    public JsonElement serialize(ActionDeclaration declaration, Type type, JsonSerializationContext jsonSerializationContext) {
        ActionDefinition action = componentRegistry.getAction(declaration.getId());

        // An unknown id fails the whole serialization with ComponentNotRegisteredException rather
        // than silently dropping the action.
        if (action == null)
            throw new ComponentNotRegisteredException(
                    "There is no action with id [" + declaration.getId() + "] available!");

        ActionJson json = convertAction(action, declaration);
        // The intermediate ActionJson is serialized through the Gson context, so any adapters
        // registered for its field types apply.
        return jsonSerializationContext.serialize(json);
    }

    private ActionJson convertAction(ActionDefinition action, ActionDeclaration declaration) {
        ActionJson json = new ActionJson();
        json.setId(action.getId());
        json.setTarget(declaration.getTarget());
        json.setCondition(convertCondition(declaration.getCondition()));
        json.setContextVariables(convertContextVariables(action));
        json.setParameters(convertArgumentsMap(action.getParameters(), declaration.getParameters()));
        return json;
    }
}
