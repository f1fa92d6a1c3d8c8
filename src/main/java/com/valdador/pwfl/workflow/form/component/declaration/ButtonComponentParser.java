/*
 * Turns a JSON node into a ButtonComponentDeclaration, reading id, action, inactive flag, template
 * link, custom description, condition and parameters through the inherited helpers. Confirmation
 * and error blocks are optional: when absent the empty declarations are used. When present, each
 * of their text fields is built as a parameter declaration, with a string parameter as the
 * fallback for a missing field.
 */
package com.valdador.pwfl.workflow.form.component.declaration;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;
import com.valdador.pwfl.workflow.component.declaration.DefinedConfirmationDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedErrorDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;

public class ButtonComponentParser extends ComponentParser<ButtonComponentDeclaration> {

    @Override
    public ButtonComponentDeclaration deserialize(JsonNode node) {
        String id = asString(node, "id");
        String action = asString(node, "action");
        boolean inactive = asBoolean(node, "inactive");

        // Defaults keep confirmation and error non-null for buttons whose JSON omits these blocks.
        DefinedConfirmationDeclaration confirmation = DefinedConfirmationDeclaration.empty();
        JsonNode confirmationNode = node.get("confirmation");
        if (confirmationNode != null) {
            confirmation = getConfirmation(confirmationNode);
        }
        DefinedErrorDeclaration error = DefinedErrorDeclaration.empty();
        JsonNode errorNode = node.get("error");
        if (errorNode != null) {
            error = getError(errorNode);
        }
        String templateComponentId = asString(node, "templateComponentId");
        String customDescription = asString(node, "customDescription");

        ButtonComponentDeclaration component = new ButtonComponentDeclaration(id, readCondition(node),
                action, confirmation, error, templateComponentId, inactive);
        // Parameters and custom description are set after construction because the constructor
        // takes neither.
        component.setParameters(readParameters(node.get("parameters")));
        component.setCustomDescription(customDescription);
        return component;
    }

    @SuppressWarnings("rawtypes")
    private DefinedConfirmationDeclaration getConfirmation(JsonNode node) {
        ParameterDeclaration titleDeclaration = buildNullableParameter(node, "title");
        ParameterDeclaration messageDeclaration = buildNullableParameter(node, "message");
        return new DefinedConfirmationDeclaration(titleDeclaration, messageDeclaration);
    }

    @SuppressWarnings("rawtypes")
    private DefinedErrorDeclaration getError(JsonNode node) {
        // The error block reads only its message field.
        ParameterDeclaration errorDeclaration = buildNullableParameter(node, "message");
        return new DefinedErrorDeclaration(errorDeclaration);
    }

    @SuppressWarnings("rawtypes")
    private ParameterDeclaration buildNullableParameter(JsonNode node, String name) {
        // Jackson's has() is true for a key present with an explicit JSON null as well, so that
        // case goes to buildParameter rather than the fallback.
        if (node.has(name)) {
            return buildParameter(node.get(name));
        } else {
            // A missing title or message becomes a STRING-typed single parameter holding an empty
            // string, so the confirmation and error declarations always receive a parameter.
            ParameterValue value = new ParameterValue((Type) Types.STRING, "");
            return new SingleParameterDeclaration(value);
        }
    }
}
