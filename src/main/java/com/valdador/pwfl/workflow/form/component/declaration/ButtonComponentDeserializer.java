/*
 * Lets Jackson build a ButtonComponentDeclaration by reading the whole current JSON value as a
 * tree and passing it to a ButtonComponentParser.
 */
package com.valdador.pwfl.workflow.form.component.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;

import java.io.IOException;

public class ButtonComponentDeserializer extends JsonDeserializer<ButtonComponentDeclaration> {

	@Override
	public ButtonComponentDeclaration deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		// A new parser is created on every call, so no parser state carries over between
		// deserializations.
		ComponentParser<ButtonComponentDeclaration> parser = new ButtonComponentParser();
		// The cast fixes the tree type that readTree returns to JsonNode, which is what the parser
		// takes.
		return parser.deserialize((JsonNode) jp.getCodec().readTree(jp));
	}

}
