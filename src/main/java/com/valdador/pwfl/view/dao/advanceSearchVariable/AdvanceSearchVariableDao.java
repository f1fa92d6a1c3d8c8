/*
 * Declares per-view queries on AdvanceSearchVariableTable rows: a view's active variables, the two
 * settings stored as variables named procDefId and processType, and one active variable by name.
 */
package com.valdador.pwfl.view.dao.advanceSearchVariable;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Optional;

public interface AdvanceSearchVariableDao extends EditableDao<AdvanceSearchVariableTable, Long> {
    List<AdvanceSearchVariableTable> getAdvanceSearchVariablesForView(Long viewId);

    String getProcessDefinitionIdForView(Long viewId);

    String getProcessTypeForView(Long viewId);

    Optional<AdvanceSearchVariableTable> findAdvanceSearchVariableForView(Long viewId, String variableName);
}
