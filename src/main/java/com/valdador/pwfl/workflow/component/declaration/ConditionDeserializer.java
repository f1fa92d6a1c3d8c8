/*
 * Lets Jackson build a ConditionDeclaration: the current JSON value is read as a tree through the
 * parser's codec and handed to a ConditionParser.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class ConditionDeserializer extends JsonDeserializer<ConditionDeclaration>{

	@Override
	public ConditionDeclaration deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		// A new parser is made on every call, so no parser state carries over between
		// deserializations.
		ComponentParser<ConditionDeclaration> parser = new ConditionParser();
		return parser.deserialize((JsonNode) jp.getCodec().readTree(jp));
	}	
}
