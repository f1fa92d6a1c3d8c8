/*
 * Evaluates one highlight condition, made of a variable, an operator key and a value, against a
 * process's variables, and builds the three-field form that captures it. compare reads the fields
 * by position and finds the first variable whose name equals the chosen id. It then uses numeric
 * or text comparison, depending on whether CoreTools reports a numeric type for the value. Table
 * variables hold ';'-separated cells, and the index of each matching cell goes into CompareResult.
 * The operator map is filled by init after construction, so on an instance whose init has not run,
 * getFieldsDefinition offers no operators.
 */
package com.valdador.pwfl.web.support.distinction;

import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.distinction.domain.Field;
import com.valdador.pwfl.distinction.domain.FieldType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.IntStream;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SystemBasicDistinctionComparator")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class BasicComparator extends AbstractComparator {

    private Logger log = Logger.getLogger(BasicComparator.class);
    private String name = "Podstawowy";
    /**
     * Keys are the operator codes stored in the form and matched in the switch statements below;
     * values are the symbols shown to the user. The linked map keeps insertion order, so the list
     * offers eq, lt, gt, le, ge, ne in that order.
     */
    private HashMap<String, String> comparators = new LinkedHashMap<>();
    
    @PostConstruct
    void init() {
        this.comparators.put("eq", "=");
        this.comparators.put("lt", "<");
        this.comparators.put("gt", ">");
        this.comparators.put("le", "<=");
        this.comparators.put("ge", ">=");
        this.comparators.put("ne", "<>");
    }
    
    @Override
    public String getName() {
        // The field holds a message key, which MessageHelper resolves on each call.
        return MessageHelper.getMessage(name);
    }

    @Override
    public CompareResult compare(List<AdvanceSearchResult.AdvanceVariable> variables, List<Field> fields) {
        // Fields are read by position: 0 holds the variable id, 1 the operator key and 2 the
        // right-hand value, matching the order getFieldsDefinition builds. Only the first variable
        // with a matching name is evaluated; if none matches, the result is false with no indexes.
        try {
            
            String variableId = fields.get(0).getValue();
            String comp = fields.get(1).getValue();
            String value = fields.get(2).getValue();
            for (AdvanceSearchResult.AdvanceVariable variable : variables) {
                if (variable.getName().equals(variableId)) {
                    return getCompared(variable, comp, value);
                }
            }

        } catch (NumberFormatException e) {
            // Only number parsing failures are caught here. The logged condition uses the second
            // field's name rather than its operator key, and the condition then counts as not met.
            String condition = fields.get(0).getValue() + " " + fields.get(1).getName() + " " + fields.get(2).getValue();
            log.error("Wystąpił błąd parsowania podczas wyróżniania wartości. Warunek '" + condition + "' zostaje pominięty.");
            log.error(e.getMessage(), e);
        }
        return new CompareResult(false, List.of());
    }
    
    @Override
    public String getConditionToDisplay(List<Field> fields) {
        // Produces text of the form 'name symbol value'. For the two state-select variable ids,
        // the third field's name is shown instead of its raw value.
        String conditionToDisplay = fields.get(0).getName() + " ";
        conditionToDisplay += fields.get(1).getName() + " ";
        if (fields.get(0).getValue().equals("procStateSelect") || fields.get(0).getValue().equals("taskStateSelect")) {
            conditionToDisplay += fields.get(2).getName();
        } else {
            conditionToDisplay += fields.get(2).getValue();
        }
        return conditionToDisplay;
    }
    
    @Override
    public List<Field> getFieldsDefinition(String viewId) {
        // The three fields must stay in this order, because compare and getConditionToDisplay read
        // them by index 0, 1, 2.
        List<Field> fields = new ArrayList<>();

        ViewListField viewListField = new ViewListField(viewId);
        // Points the view list field at the id of the text field added below.
        viewListField.setTargetFieldId("textfield");
        fields.add(viewListField);

        ListField listField = new ListField("comparators", "");
        listField.setValues(this.getBasicComparators());
        fields.add(listField);

        Field field = new Field(FieldType.TEXT_FIELD.getType(), "textfield", MessageHelper.getMessage("Wartosc"));

        fields.add(field);

        return fields;
    }

    /**
     * Protected so that DateComparator can reuse the same operator list.
     */
    protected List<ListValue> getBasicComparators() {
        List<ListValue> values = new ArrayList<>();
        for (String key : comparators.keySet()) {
            values.add(new ListValue(key, comparators.get(key)));
        }
        return values;
    }



    private CompareResult getCompared(AdvanceSearchResult.AdvanceVariable variable, String comp, String value) throws NumberFormatException {
        // A null type sends the value to text comparison. A numeric value such as '10' or '2.5'
        // goes to double comparison, where a parse failure propagates as NumberFormatException up
        // to compare.
        Class<?> oValue = CoreTools.getStringNumericType(value);
        if (oValue == null) {
            // String
            return stringCompare(variable, comp, value);
        } else {
            return numberCompare(variable, comp, value);
        }
    }

    private CompareResult numberCompare(AdvanceSearchResult.AdvanceVariable variable, String comp, String value) throws NumberFormatException {
        boolean result = false;
        List<Integer> tableVariableIndexes = new ArrayList<>();
        // A blank variable value or blank compare value yields false with no indexes, before any
        // parsing.
        if (StringUtils.isBlank(variable.getValue()) || StringUtils.isBlank(value)) {
            return new CompareResult(result, tableVariableIndexes);
        }

        // This parse, and the parse of a non-table variable value below, can throw
        // NumberFormatException, which compare catches. Table cells go through
        // isTableCellConditionMet instead, so one bad cell does not discard the rest.
        double compValue = Double.parseDouble(value);

        if (!variable.isTableVariable()) {
            double variableValue = Double.parseDouble(variable.getValue());
            result = isNumericConditionMet(comp, compValue, variableValue);
        } else {
        	// Example: compare value '10', operator 'gt' and table value '5;12;abc;20' give
        	// indexes [1, 3] and result true, with 'abc' skipped. String.split drops trailing
        	// empty cells, so indexes count from the start of the stored text.
        	List<String> tableVariableValues = Arrays.stream(variable.getValue().split(";")).toList();
        	tableVariableIndexes = IntStream.range(0, tableVariableValues.size())
        									.filter(i -> isTableCellConditionMet(comp,
        											compValue, 
        											tableVariableValues.get(i)
        											))
        									.boxed().toList();
        	result = !tableVariableIndexes.isEmpty();
        }
        return new CompareResult(result, tableVariableIndexes);
    }
    
    private boolean isTableCellConditionMet(String comparatorType, double valueToCompare, String cellValue) {
        try {
            return isNumericConditionMet(comparatorType, valueToCompare, Double.parseDouble(cellValue));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * An unknown operator key falls through to the default branch and yields false.
     */
    private boolean isNumericConditionMet(String comparatorType, double valueToCompare, double variableValue) {
        boolean result = false;
        switch (comparatorType) {
        case "eq" -> result = (variableValue == valueToCompare);
        case "lt" -> result = (variableValue < valueToCompare);
        case "gt" -> result = (variableValue > valueToCompare);
        case "le" -> result = (variableValue <= valueToCompare);
        case "ge" -> result = (variableValue >= valueToCompare);
        case "ne" -> result = (variableValue != valueToCompare);
        default -> {}
        }
        return result;
    }

    private CompareResult stringCompare(AdvanceSearchResult.AdvanceVariable variable, String comp, String value) {
        boolean result = false;
        List<Integer> tableVariableIndexes = new ArrayList<>();
        // A non-table variable matches if either its stored value or its display value satisfies
        // the operator.
        if (!variable.isTableVariable()) {
            String variableValue = variable.getValue();
            String displayValue = variable.getDisplayValue();
            
            result = isStringConditionMet(comp, value, variableValue, displayValue);
        } else {
        	// Table cells have no separate display value, so each cell is passed as both; no blank
        	// check is made first.
        	List<String> tableVariableValues = Arrays.stream(variable.getValue().split(";")).toList();
        	tableVariableIndexes = IntStream.range(0, tableVariableValues.size())
        									.filter(i -> isStringConditionMet(comp,
        											value,
        											tableVariableValues.get(i), //dla zmiennych tabelarycznych nie istnieje osobna wartość wyświetlana
        											tableVariableValues.get(i)
        											))
        									.boxed().toList();
        	result = !tableVariableIndexes.isEmpty();
        }
        
        return new CompareResult(result, tableVariableIndexes);
    }
    
    /**
     * The ordering operators become substring tests: 'lt' and 'le' hold when the compare value
     * contains the variable text, and 'gt' and 'ge' hold when the variable text contains the
     * compare value. Example: compare value 'abcd' and variable 'bc' meet 'lt' but not 'gt'. An
     * empty variable text meets 'lt' for any compare value, because every string contains the
     * empty string.
     */
    private boolean isStringConditionMet(String comparatorType, String valueToCompare, String variableValue, String displayValue) {
        boolean result = false;
        switch (comparatorType) {
        case "eq" -> result =  (variableValue.equals(valueToCompare) || displayValue.equals(valueToCompare));
        case "lt", "le" -> result =  (valueToCompare.contains(variableValue) || valueToCompare.contains(displayValue));
        case "gt", "ge" -> result =  (variableValue.contains(valueToCompare) || displayValue.contains(valueToCompare));
        case "ne" -> result =  (!variableValue.equals(valueToCompare) && !displayValue.equals(valueToCompare));
        default -> {}
        }
        return result;
    }

}
