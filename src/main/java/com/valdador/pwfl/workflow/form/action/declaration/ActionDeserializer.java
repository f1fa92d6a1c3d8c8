/*
 * Jackson bridge that reads the current JSON value into a tree and hands it to ActionParser. This
 * lets ObjectMapper build ActionDeclaration instances through the shared component parsing logic.
 */
package com.valdador.pwfl.workflow.form.action.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;

import java.io.IOException;

public class ActionDeserializer extends JsonDeserializer<ActionDeclaration> {

    @Override
    public ActionDeclaration deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {
        // A new parser is made on each call, so no parser state carries over between
        // deserializations.
        ComponentParser<ActionDeclaration> actionParser = new ActionParser();
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        return actionParser.deserialize(node);
    }

}
