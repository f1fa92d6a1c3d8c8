/*
 * Turns one JSON object into a DataSourceDeclaration by reading its scalar fields and parameters
 * with helpers inherited from ComponentParser. It resolves the category through
 * DataSourceCategoryService, either by numeric id or by name.
 */
package com.valdador.pwfl.datasource.declaration;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.datasource.DataSourceCategoryService;
import com.valdador.pwfl.datasource.DataSourceOperation;
import com.valdador.pwfl.datasource.dao.DataSourceCategory;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;

public class DataSourceParser extends ComponentParser<DataSourceDeclaration> {
  /**
   * Looked up from the Spring context when the parser is constructed, because the parser is
   * created with new rather than injected.
   */
  private final DataSourceCategoryService dataSourceCategoryService = SpringContext.getBean(DataSourceCategoryService.class);

  @Override
  public DataSourceDeclaration deserialize(JsonNode node) {
    final String type = asString(node, "type");
    final String id = asString(node, "id");
    final String name = asString(node, "name");
    final String description = asString(node, "description");
    final String operation = asString(node, "operation");
    final String replaceSemicolonsChar = asString(node, "replaceSemicolonsChar");
    final Boolean allowCache = asBoolean(node, "allowCache");
    final Long cacheExpirationDelaySec = asLong(node, "cacheExpirationDelaySec");
    DataSourceCategory dataSourceCategory = getCategory(node);

    // The operation text must exactly match a DataSourceOperation constant name, or valueOf
    // throws. A missing cacheExpirationDelaySec becomes 0L, while allowCache is passed through as
    // read. The category is resolved before the builder runs, so a by-name lookup can already have
    // created a category even if valueOf then fails.
    return DataSourceDeclaration.builder()
      .id(id)
      .type(type)
      .name(name)
      .description(description)
      .operation(DataSourceOperation.valueOf(operation))
      .replaceSemicolonsChar(replaceSemicolonsChar)
      .parameters(readParameters(node.get("parameters")))
      .allowCache(allowCache)
      .cacheExpirationDelaySec(cacheExpirationDelaySec == null ? 0L : cacheExpirationDelaySec)
      .dataSourceCategory(dataSourceCategory)
      .build();
  }

  /**
   * A missing category key, or a category that is neither a number nor an object with a name,
   * yields null, which leaves the declaration without a custom category.
   */
  private DataSourceCategory getCategory(JsonNode node) {
    if(!node.has("category"))
      return null;

    // A numeric node that fits a long, for example "category": 5, is treated as an existing
    // category id and fetched with get(5L).
    if(node.get("category").canConvertToLong())
      return dataSourceCategoryService.get(node.get("category").asLong());
    else if(node.get("category").has("name")) {
      String name = node.get("category").get("name").textValue();
      return dataSourceCategoryService.getOrCreate(name);
    } else
      return null;
  }
}
