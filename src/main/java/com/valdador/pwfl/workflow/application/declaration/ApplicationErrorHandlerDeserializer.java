/*
 * Jackson deserializer that reads the current JSON value as a tree and hands it to a new
 * ApplicationErrorHandlerParser, so every JSON binding of an error-handler declaration goes
 * through that parser.
 */
package com.valdador.pwfl.workflow.application.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;

import java.io.IOException;

public class ApplicationErrorHandlerDeserializer extends JsonDeserializer<ApplicationErrorHandlerDeclaration> {

    @Override
    public ApplicationErrorHandlerDeclaration deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException {
        ComponentParser<ApplicationErrorHandlerDeclaration> parser = new ApplicationErrorHandlerParser();
        // An empty object yields null from the parser.
        return parser.deserialize((JsonNode) jp.getCodec().readTree(jp));
    }

}
