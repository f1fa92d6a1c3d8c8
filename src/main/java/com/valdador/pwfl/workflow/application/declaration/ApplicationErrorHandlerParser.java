/*
 * Builds an ApplicationErrorHandlerDeclaration from a JSON tree with the read helpers inherited
 * from ComponentParser.
 */
package com.valdador.pwfl.workflow.application.declaration;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;

public class ApplicationErrorHandlerParser extends ComponentParser<ApplicationErrorHandlerDeclaration>{

    @Override
    public ApplicationErrorHandlerDeclaration deserialize(JsonNode node) {
        // A node with no entries means no handler is declared; the factory then falls back to a
        // plain block handler.
        if (node.size() == 0) {
            return null;
        }
        ApplicationErrorHandlerDeclaration declaration = new ApplicationErrorHandlerDeclaration();
        // The type text must match STOP or CONTINUE exactly, or valueOf throws.
        declaration.setType(ApplicationErrorHandlerDeclaration.ApplicationErrorHandlerType.valueOf(asString(node, "type")));
        declaration.setComment(buildParameter(node.get("comment")));
        declaration.setUserMessage(buildParameter(node.get("userMessage")));
        declaration.setSetters(readParameters(node.get("setters")));
        declaration.setAddErrorToComment(buildParameter(node.get("addErrorToComment")));
        return declaration;
    }

}
