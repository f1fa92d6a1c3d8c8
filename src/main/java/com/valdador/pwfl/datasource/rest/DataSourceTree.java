/*
 * Builds a two-branch tree of data-source declarations for JSON output, serialized under the key
 * children. The first branch groups declarations without a custom category by the system
 * categories of their data source, taken from the registry. The second branch groups the remaining
 * declarations by their custom category. Leaves carry the declaration id and the string forms of
 * its non-null parameter values. Every node id is a random UUID joined to a readable id, so ids
 * differ between builds and between repeated appearances of one declaration.
 */
package com.valdador.pwfl.datasource.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.datasource.DataSourceCategoryDto;
import com.valdador.pwfl.datasource.DataSourceDeclarationDto;
import com.valdador.pwfl.datasource.InvocableDataSource;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.declaration.ArrayParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DataSourceTree {
  /**
   * After construction this list holds exactly two nodes, system first and custom second, matching
   * the order values 1 and 2 set on them.
   */
  @JsonProperty("children")
  private List<DataSourceNode> root = new ArrayList<>();

  public DataSourceTree(List<DataSourceDeclarationDto> dataSources, WorkflowComponentRegistry registry) {
    DataSourceNode systemCategoriesNode = createSystemCategoriesNode(dataSources, registry);
    root.add(systemCategoriesNode);

    DataSourceNode customCategoriesNode = createCustomCategoriesNodes(dataSources);
    root.add(customCategoriesNode);
  }

  private DataSourceNode createSystemCategoriesNode(List<DataSourceDeclarationDto> dataSources, WorkflowComponentRegistry registry) {
    // A declaration with a null category counts as uncategorized and goes under the system branch.
    List<DataSourceDeclarationDto> declarationsWithoutCategory = dataSources.stream()
      .filter(dataSourceDeclarationDto -> dataSourceDeclarationDto.getCategory() == null)
      .collect(Collectors.toList());
    // The MultiMap keys are used as registry data-source ids, and each value is the collection of
    // declarations for that id.
    List<DataSourceNode> children = createNodesBySystemCategories(DataSourceDeclarationDto.asMap(declarationsWithoutCategory), registry);

    DataSourceNode systemCategoriesNode = new DataSourceNode(generateUniqueId("system"), MessageHelper.getMessage("System"), "",
            children, true);
    // Both branch nodes are marked expanded and not leaf, unlike the category and data-source
    // nodes beneath them.
    systemCategoriesNode.setExpanded(true);
    systemCategoriesNode.setLeaf(false);
    systemCategoriesNode.setOrder(1);
    return systemCategoriesNode;
  }

  /**
   * Inverts data source to categories. For a data source csv in categories A and B with
   * declarations d1 and d2, A and B each get their own csv node holding fresh leaves for d1 and
   * d2, so the same declaration appears twice with different ids.
   */
  private List<DataSourceNode> createNodesBySystemCategories(MultiMap map, WorkflowComponentRegistry registry) {
    MultiMap categories = new MultiValueMap();
    map.forEach((key, declaration) -> {
      // The cast assumes String keys, and the lookup assumes the registry knows every key.
      InvocableDataSource dataSource = registry.getDataSource((String) key);

      for (Category category : dataSource.getCategories()) {
        // Children are rebuilt for each category so no node object is shared between two parents.
        Set<DataSourceNode> children = new HashSet<>();

        for (DataSourceDeclarationDto dto : (Collection<DataSourceDeclarationDto>) declaration) {
          DataSourceNode child = new DataSourceNode(generateUniqueId(dto.getId()), dto.getName(), dto.getDescription(), null);
          child.setDatasourceId(dto.getId());
          child.setParameters(getParameters(dto));
          children.add(child);
        }

        DataSourceNode node = new DataSourceNode(generateUniqueId(dataSource.getId()), dataSource.getName(), dataSource.getDescription(),
                children);
        // MultiValueMap.put appends to the list stored under the category name instead of
        // replacing it, so several data sources can share one category node.
        categories.put(category.getName(), node);
      }

    });
    List<DataSourceNode> categoriesNodes = new ArrayList<>();
    // Each value is the accumulated node collection cast to List, and category nodes follow the
    // backing map's iteration order rather than insertion order.
    categories.forEach((key, nodes) -> {
      String name = (String) key;
      List<DataSourceNode> children = (List<DataSourceNode>) nodes;
      categoriesNodes.add(new DataSourceNode(generateUniqueId(name), name, "", children, true));
    });
    return categoriesNodes;
  }

  private DataSourceNode createCustomCategoriesNodes(List<DataSourceDeclarationDto> dataSources) {
    List<DataSourceNode> children = createNodesWithCategory(dataSources);
    DataSourceNode customCategoriesNode = new DataSourceNode(generateUniqueId("custom"), MessageHelper.getMessage("Moje_kategorie"), "",
            children, true);
    customCategoriesNode.setExpanded(true);
    customCategoriesNode.setLeaf(false);
    customCategoriesNode.setOrder(2);
    return customCategoriesNode;
  }

  private List<DataSourceNode> createNodesWithCategory(List<DataSourceDeclarationDto> dataSources) {
    // Grouping relies on DataSourceCategoryDto equality, so equal category DTOs share one node,
    // and the order of categories is that of the resulting HashMap.
    Map<DataSourceCategoryDto, List<DataSourceDeclarationDto>> declarationsWithCategory = dataSources.stream()
      .filter(dataSourceDeclarationDto -> dataSourceDeclarationDto.getCategory() != null)
      .collect(Collectors.groupingBy(DataSourceDeclarationDto::getCategory));
    return declarationsWithCategory.entrySet().stream()
      .map(entry -> new DataSourceNode(generateUniqueId(entry.getKey().getId().toString()), entry.getKey().getName(), "",
              getCategoryChildrenNodes(entry.getValue()), true))
        .collect(Collectors.toList());
  }

  private List<DataSourceNode> getCategoryChildrenNodes(List<DataSourceDeclarationDto> declarations) {
    return declarations.stream()
            .map(declaration -> {
              // Leaves pass null children, and setDatasourceId keeps the plain declaration id next
              // to the randomized node id.
              DataSourceNode child = new DataSourceNode(generateUniqueId(declaration.getId()), declaration.getName(), declaration.getDescription(), null);
              child.setDatasourceId(declaration.getId());
              child.setParameters(getParameters(declaration));
              return child;
            })
      .collect(Collectors.toList());
  }


  /**
   * For example, "system" becomes a random UUID followed by "#system".
   */
  private String generateUniqueId(String id) {
    return UUID.randomUUID() + "#" + id;
  }

  /**
   * Flattens the declared parameters: a single declaration adds one value, an array adds all its
   * values, and any other declaration type adds nothing.
   */
  private List<String> getParameters(DataSourceDeclarationDto dataSourceDeclarationDto) {
    List<ParameterValue> parameterValues = new ArrayList<>();
    for (Map.Entry<String, ParameterDeclaration> entry : dataSourceDeclarationDto.getParameters().entrySet()) {
      ParameterDeclaration parameterDeclaration = entry.getValue();
      if(parameterDeclaration instanceof SingleParameterDeclaration) {
        SingleParameterDeclaration singleParameterDeclaration = (SingleParameterDeclaration) parameterDeclaration;
        parameterValues.add(singleParameterDeclaration.getValue());
      }
      if(parameterDeclaration instanceof ArrayParameterDeclaration) {
        ArrayParameterDeclaration arrayParameterDeclaration = (ArrayParameterDeclaration) parameterDeclaration;
        parameterValues.addAll(arrayParameterDeclaration.getValue());
      }
    }
    // Null inner values are dropped and the rest are turned into strings, so a single 5 plus an
    // array [a, null] gives ["5", "a"].
    return parameterValues.stream()
            .map(ParameterValue::getValue)
            .filter(Objects::nonNull)
            .map(Object::toString)
            .collect(Collectors.toList());
  }
}
