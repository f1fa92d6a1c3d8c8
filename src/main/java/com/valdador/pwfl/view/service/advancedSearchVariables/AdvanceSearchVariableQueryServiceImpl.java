/*
 * Finds one active search variable of a view and maps it to a DTO, translating its name against
 * the view's process definition, or throws ServiceException with a localized message when it is
 * absent.
 */
package com.valdador.pwfl.view.service.advancedSearchVariables;

import com.talrarex.database.AdvanceSearchVariableDto;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.dao.advanceSearchVariable.AdvanceSearchVariableDao;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
class AdvanceSearchVariableQueryServiceImpl implements AdvanceSearchVariableQueryService {
    AdvanceSearchVariableDao dao;
    AdvanceSearchVariableMapper advanceSearchVariableMapper;
    MessageHelperBean messageHelper;

    @Override
    public AdvanceSearchVariableDto findAdvanceSearchVariableForView(Long viewId, String variableId) {
        // This is read before the lookup, even when the variable turns out to be missing, and is
        // null when the view has no procDefId row.
        String processDefinitionIdForView = dao.getProcessDefinitionIdForView(viewId);
        return dao.findAdvanceSearchVariableForView(viewId, variableId)
                .map(variableTable -> advanceSearchVariableMapper.fromEntity(variableTable, processDefinitionIdForView))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Zmienna_wyszukiwania_o_id_nie_istnieje", new Object[]{variableId})));
    }

}
