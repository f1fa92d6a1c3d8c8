/*
 * Maps each variable type to the workflow data column that stores its value. Text-like types share
 * the character column, FLOAT and AMOUNT share the decimal column, and UNKNOWN has no column.
 */
package com.valdador.pwfl.indexer.workflow.variable.finder.model;

import com.valdador.pwfl.workflow.variable.type.VariableType;
import com.valdador.pwfl.workflow.variable.type.WorkflowDataColumn;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum VariableTypeMeta {

    STRING(WorkflowDataColumn.variablevaluevchar),
    INTEGER(WorkflowDataColumn.variablevaluelong),
    FLOAT(WorkflowDataColumn.variablevaluedbl),
    AMOUNT(WorkflowDataColumn.variablevaluedbl),
    /**
     * DATE is stored in the character column, unlike DATETIME, which has its own date column.
     */
    DATE(WorkflowDataColumn.variablevaluevchar),
    DATETIME(WorkflowDataColumn.variavlevaluedate),
    BOOLEAN(WorkflowDataColumn.variablevaluebool),
    TEXTAREA(WorkflowDataColumn.variablevaluevchar),
    CHECKBOX(WorkflowDataColumn.variablevaluevchar),
    RADIOBUTTON(WorkflowDataColumn.variablevaluevchar),
    LISTBOX(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_EDIT(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_FILTER(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_FILTER_EDIT(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_EDIT_NO_FILTER(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_LAZY(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_FILTER_NO_LAZY(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_LAZY_NO_FILTER(WorkflowDataColumn.variablevaluevchar),
    USERLIST(WorkflowDataColumn.variablevaluevchar),
    DATA_CHOOSER(WorkflowDataColumn.variablevaluevchar),
    TEXTAREA_DATA_CHOOSER(WorkflowDataColumn.variablevaluevchar),
    /**
     * The column here is null, so callers of getWorkflowDataColumn must handle null for UNKNOWN.
     */
    UNKNOWN(null),
    ;

    private WorkflowDataColumn workflowDataColumn;

    /**
     * Matches by constant name, so every VariableType name must also exist here. A name with no
     * match makes valueOf throw IllegalArgumentException, and a null argument throws
     * NullPointerException.
     */
    public static VariableTypeMeta fromVariableType(VariableType variableType) {
        return VariableTypeMeta.valueOf(variableType.name());
    }
}
