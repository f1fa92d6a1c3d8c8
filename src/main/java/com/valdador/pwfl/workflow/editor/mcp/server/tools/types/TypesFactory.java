/*
 * Each call returns a new mutable map describing a value type: "string" alone, or "enum" with its
 * allowed values copied into an Object array.
 */
package com.valdador.pwfl.workflow.editor.mcp.server.tools.types;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class TypesFactory {

  public Map<String, Object> produceStringType() {
    Map<String, Object> type = new HashMap<>();
    type.put("type", "string");
    return type;
  }

  public Map<String, Object> produceEnumType(List<String> items) {
    Map<String, Object> type = new HashMap<>();
    type.put("type", "enum");
    type.put("values", items.toArray());
    return type;
  }
}
