/*
 * Bridges Jackson and the component parser: the whole JSON value is read into a tree, and a
 * DataChooserParser then builds the DataChooserDeclaration from that tree.
 */
package com.valdador.pwfl.workflow.form.datachooser.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;

import java.io.IOException;

public class DataChooserDeserializer extends JsonDeserializer<DataChooserDeclaration> {

	@Override
	public DataChooserDeclaration deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		// A new parser is built for each call, so no parser state carries over between documents;
		// it is given the JsonParser before the tree is read from it.
		ComponentParser<DataChooserDeclaration> parser = new DataChooserParser(jp);
		JsonNode node = jp.getCodec().readTree(jp);
		return parser.deserialize(node);
	}

}
