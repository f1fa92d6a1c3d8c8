/*
 * Turns a DataChooserDeclaration into JSON for Gson by pairing it with the DataChooser registered
 * under the same id. The registered component supplies the id, context variables and parameter
 * definitions, and the declaration supplies the configured parameter values. Both go into a
 * ComponentJson, which the Gson context then serializes. Only the id, context variables and
 * parameters are written; the declaration's mappings and auto-mapping block are not.
 */
package com.valdador.pwfl.workflow.form.datachooser.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.component.json.ComponentJson;
import com.valdador.pwfl.workflow.form.component.json.ComponentSerializer;
import com.valdador.pwfl.workflow.form.datachooser.DataChooser;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;

import java.lang.reflect.Type;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class DataChooserSerializer extends ComponentSerializer<DataChooserDeclaration> {

    private final WorkflowComponentRegistry componentRegistry;

    @Autowired
    public DataChooserSerializer(WorkflowComponentRegistry componentRegistry, FunctionRegistry functionRegistry) {
        super(functionRegistry);
        Assert.notNull(componentRegistry, "[Assertion failed] - this argument is required; it must not be null");
        this.componentRegistry = componentRegistry;
    }

    @Override
    public JsonElement serialize(DataChooserDeclaration src, Type typeOfSrc, JsonSerializationContext context) {
        // A declaration whose id has no registered data chooser stops serialization with
        // ComponentNotRegisteredException, so no partial JSON is produced.
        DataChooser datachooser = componentRegistry.getDataChooser(src.getId());
        if (datachooser == null) {
            throw new ComponentNotRegisteredException("There is no datachooser with id [" + src.getId() + "] available!");
        }
        ComponentJson json = convertDataChooser(datachooser, src);
        return context.serialize(json);
    }

    private ComponentJson convertDataChooser(DataChooser datachooser, DataChooserDeclaration declaration) {
        ComponentJson json = new ComponentJson();
        // The id is taken from the registered component, which was looked up by the declaration's
        // own id.
        json.setId(datachooser.getId());

        json.setContextVariables(convertContextVariables(datachooser));
        // The registered chooser's parameter definitions and the declaration's configured values
        // are passed together to the inherited converter.
        json.setParameters(convertArgumentsMap(datachooser.getParameters(), declaration.getParameters()));

        return json;
    }

}
