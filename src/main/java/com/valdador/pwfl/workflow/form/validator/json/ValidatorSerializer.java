/*
 * Converts a validator declaration into JSON for Gson by joining it with the registered validator
 * definition that has the same id. The definition supplies the id, the context variables and the
 * parameter definitions, while the declaration supplies the condition and the parameter values.
 * The merged ComponentJson is then handed back to Gson to write.
 */
package com.valdador.pwfl.workflow.form.validator.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.component.json.ComponentJson;
import com.valdador.pwfl.workflow.form.component.json.ComponentSerializer;
import com.valdador.pwfl.workflow.form.validator.Validator;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorDeclaration;

import java.lang.reflect.Type;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class ValidatorSerializer extends ComponentSerializer<ValidatorDeclaration> {

    private final WorkflowComponentRegistry componentRegistry;

    @Autowired
    public ValidatorSerializer(WorkflowComponentRegistry componentRegistry, FunctionRegistry functionRegistry) {
        super(functionRegistry);
        Assert.notNull(componentRegistry, "[Assertion failed] - this argument is required; it must not be null");
        this.componentRegistry = componentRegistry;
    }

    @Override
    public JsonElement serialize(ValidatorDeclaration src, Type typeOfSrc, JsonSerializationContext context) {
        // The registry is searched by the declaration id. If no definition is found, serialization
        // stops with ComponentNotRegisteredException rather than writing a partial entry.
        Validator validator = componentRegistry.getValidator(src.getId());
        if (validator == null) {
            throw new ComponentNotRegisteredException("There is no validator with id ["+ src.getId() +"] available!");
        }
        ComponentJson json = convertValidator(validator, src);
        return context.serialize(json);
    }

    /**
     * Only the id, condition, context variables and parameters are set here, so the declaration's
     * action, confirmation, error, custom description and inactive flag never reach this JSON.
     */
    private ComponentJson convertValidator(Validator definition, ValidatorDeclaration declaration) {
        ComponentJson json = new ComponentJson();
        json.setId(definition.getId());
        json.setCondition(convertCondition(declaration.getCondition()));
        json.setContextVariables(convertContextVariables(definition));
        json.setParameters(convertArgumentsMap(definition.getParameters(), declaration.getParameters()));
        return json;
    }

}
