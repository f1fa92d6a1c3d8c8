/*
 * Reads the JSON subtree at the parser's current position and delegates its conversion to a
 * ParameterParser.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class ParameterDeserializer extends JsonDeserializer<ParameterDeclaration> {

    @Override
    public ParameterDeclaration deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        // A new parser per call, so no parsing state is shared between calls.
        ComponentParser<ParameterDeclaration> parser = new ParameterParser();
        JsonNode node = jp.getCodec().readTree(jp);
        return parser.deserialize(node);
    }
}
