/*
 * Declares the operations on advance search variables: listing them all or per view, saving,
 * deleting, adding or updating ordinary and extra variables from an AdvanceVariableForm, finding
 * one by name, and reading a view's process definition id.
 */
package com.valdador.pwfl.view.service.advancedSearchVariables;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.struts.form.AdvanceVariableForm;

import java.util.List;
import java.util.Optional;

public interface AdvanceSearchVariableService {
    List<AdvanceSearchVariableTable> getAll();

    Long save(AdvanceSearchVariableTable searchVariable);

    List<AdvanceSearchVariableTable> getAdvanceSearchVariablesForView(Long viewId);

    String getProcessDefinitionIdForView(Long viewId);

    void deleteAdvanceSearchVariable(Long id);

    Long addAdvanceSearchVariableForViewId(AdvanceVariableForm form, Long viewId);

    Long addExtraSearchVariableForViewId(AdvanceVariableForm form, Long viewId);

    void updateAdvanceSearchVariable(Long variableId, AdvanceVariableForm form);

    void updateExtraSearchVariable(Long variableId, AdvanceVariableForm form);

    Optional<AdvanceSearchVariableTable> findAdvanceSearchVariableForView(Long viewId, String variableId);
}
