/*
 * Holds one advanced-search hit, a process and optionally an activity, with its variables, actions
 * and performers, and turns it into a view row. Jackson builds instances through the annotated
 * all-args constructor, and Lombok's @Data adds accessors. toViewResultRow walks the variables and
 * converts each raw value with the type of the matching column definition through resolveValue,
 * which keeps the raw string when that fails. It then builds the row from the ids and the actions
 * list.
 */
package com.talrarex.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdador.pwfl.search.results.AdvanceProcessSearchPerformer;
import com.valdador.pwfl.search.results.AdvanceSearchVariableType;
import com.valdador.pwfl.workflow.view.ViewResultAction;
import com.valdador.pwfl.workflow.view.ViewResultColumn;
import com.valdador.pwfl.workflow.view.ViewResultColumnValue;
import com.valdador.pwfl.workflow.view.ViewResultRow;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;

@Data
@NoArgsConstructor
@Slf4j
public class AdvanceSearchResult {
   private String processId;
   private String processDefinitionId;
   private String searchLink;
   /**
    * The no-args constructor starts with this empty list. The all-args constructor stores whatever
    * list it is given, and addAction then appends to that list, so it must not be null.
    */
   private List<ViewResultAction> actions = new ArrayList<>();
   private String activityId;
   private String activityDefinitionId;
   private String userName;
   private ArrayList<AdvanceVariable> alVariables = new ArrayList<>();
   private List<AdvanceProcessSearchPerformer> performers = new ArrayList<>();
   private boolean isNewActivity;

   /**
    * The names must follow the parameter order, because Jackson and bean tools use them to map
    * properties to parameters.
    */
   @ConstructorProperties({"processId", "processDefinitionId", "searchLink", "actions", "activityId",
         "activityDefinitionId", "userName", "alVariables", "performers", "isNewActivity"})
   @JsonCreator
   public AdvanceSearchResult(String processId, String processDefinitionId, String searchLink,
         List<ViewResultAction> actions, String activityId, String activityDefinitionId, String userName,
         ArrayList<AdvanceVariable> alVariables, List<AdvanceProcessSearchPerformer> performers,
         boolean isNewActivity) {
      this.processId = processId;
      this.processDefinitionId = processDefinitionId;
      this.searchLink = searchLink;
      this.actions = actions;
      this.activityId = activityId;
      this.activityDefinitionId = activityDefinitionId;
      this.userName = userName;
      this.alVariables = alVariables;
      this.performers = performers;
      this.isNewActivity = isNewActivity;
   }

   @JsonIgnore
   public void addAction(ViewResultAction action) {
      actions.add(action);
   }

   @JsonIgnore
   public ViewResultRow toViewResultRow(Map<String, ViewResultColumn> columnsDefinition) {
      // A LinkedHashMap keeps the columns in variable order. If two variables share a name, the
      // later one overwrites the value but keeps the first one's position.
      Map<String, ViewResultColumnValue> columnValues = new LinkedHashMap<>();
      // A null or empty variable list gives a row with an empty values map.
      if (CollectionUtils.isNotEmpty(alVariables)) {
         // Each column definition is looked up by the variable name. For example, if "amount" has
         // the value "12" and a definition whose type converts it, the converted object is used;
         // with no definition, "12" stays a string. The formatted value is always displayValue.
         alVariables.forEach(variable -> columnValues.put(variable.getName(),
               ViewResultColumnValue.builder()
                     .columnId(variable.getName())
                     .value(resolveValue(variable.getValue(), columnsDefinition.get(variable.getName())))
                     .formattedValue(variable.getDisplayValue())
                     .build()));
      }
      return ViewResultRow.builder()
            .processDefId(processDefinitionId)
            .processId(processId)
            .activityDefId(activityDefinitionId)
            .activityId(activityId)
            .values(columnValues)
            .actions(actions)
            .build();
   }

   /**
    * Any exception is caught here, whether from a null definition, a null type or a failed
    * conversion. Each one logs a warning and returns the raw string.
    */
   private Object resolveValue(String value, ViewResultColumn columnDefinition) {
      try {
         return columnDefinition.getType().convert(value);
      } catch (Exception e) {
         // Reads the type again only when the definition and its type are present, so nothing
         // escapes the catch block.
         log.warn("Colud not convert value [{}] to instance of type [{}]", value,
               columnDefinition == null || columnDefinition.getType() == null ? null : columnDefinition.getType().name());
         return value;
      }
   }

   @Data
   public static class AdvanceVariable
   {
      private String name;
      private String value;
      private String displayValue;
      private String viewname;
      private String type;
      @Getter(AccessLevel.NONE)
      private Object parameter;
      private String position;
      private AdvanceSearchVariableType advanceSearchVariableType = AdvanceSearchVariableType.NORMAL;
      private boolean isTableVariable;

      /**
       * The display value starts equal to the raw value, and the search type keeps its NORMAL
       * default.
       */
      public AdvanceVariable(String name, String value) {
         this.name = name;
         this.value = value;
         this.displayValue = value;
      }

      /**
       * Passing null for advanceSearchVariableType replaces the NORMAL default with null.
       */
      @ConstructorProperties({"name", "value", "displayValue", "viewname", "type", "parameter", "position",
            "advanceSearchVariableType", "isTableVariable"})
      @JsonCreator
      public AdvanceVariable(String name, String value, String displayValue, String viewname, String type,
            Object parameter, String position, AdvanceSearchVariableType advanceSearchVariableType,
            boolean isTableVariable) {
         this.name = name;
         this.value = value;
         this.displayValue = displayValue;
         this.viewname = viewname;
         this.type = type;
         this.parameter = parameter;
         this.position = position;
         this.advanceSearchVariableType = advanceSearchVariableType;
         this.isTableVariable = isTableVariable;
      }

      /**
       * Because of erasure, a wrong T fails with a ClassCastException where the caller assigns the
       * result, not here.
       */
      @SuppressWarnings("unchecked")
      public <T> T getParameter() {
         return (T) parameter;
      }
   }

}
