/*
 * Jackson deserializer that hands each DataSourceDeclaration JSON value to DataSourceParser, so
 * any ObjectMapper that registers it builds declarations with that parser's field mapping.
 */
package com.valdador.pwfl.datasource.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;

import java.io.IOException;

public class DataSourceDeserializer extends JsonDeserializer<DataSourceDeclaration> {
  @Override
  public DataSourceDeclaration deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
    // Each call builds a new parser, and the parser fetches its category service bean when it is
    // constructed.
    ComponentParser<DataSourceDeclaration> parser = new DataSourceParser();
    // The whole current value is first read into a tree because the parser works on a JsonNode
    // rather than on the streaming parser.
    return parser.deserialize((JsonNode) jp.getCodec().readTree(jp));
  }
}
