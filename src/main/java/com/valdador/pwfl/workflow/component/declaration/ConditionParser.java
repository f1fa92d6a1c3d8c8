/*
 * Parses a standalone condition node into a function-typed ConditionDeclaration: an object with no
 * fields gives null, otherwise its "value" child is read as a function declaration.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.core.type.Types;

public class ConditionParser extends ComponentParser<ConditionDeclaration> {

    @Override
    public ConditionDeclaration deserialize(JsonNode node) {
        if (node.size() == 0) {
            return null;
        }
        return new ConditionDeclaration(
                Types.FUNCTION,
                buildFunctionDeclaration(node.get("value"))
        );
    }
}
