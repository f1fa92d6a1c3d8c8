/*
 * Manages the search variables attached to a view: reading them, creating plain and extra
 * variables from an AdvanceVariableForm, updating them in place and deleting them, all through the
 * injected AdvanceSearchVariableDao. The create methods copy form fields into a new entity through
 * its builder, save it and return the generated id. The update methods load the stored row,
 * overwrite selected fields from the form and persist it, and throw a localized ServiceException
 * when the id is unknown. The class-level annotation runs each public method in a Spring
 * transaction, so a call's DAO work happens together.
 */
package com.valdador.pwfl.view.service.advancedSearchVariables;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.dao.advanceSearchVariable.AdvanceSearchVariableDao;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@Slf4j
public class AdvanceSearchVariableServiceImpl extends EditableServiceImpl<AdvanceSearchVariableTable, Long, AdvanceSearchVariableDao> implements AdvanceSearchVariableService {


    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Setter injection fills the dao field inherited from EditableServiceImpl, which every DAO
     * call in this class goes through, so it must be set before any method runs.
     */
    @Autowired
    public void setDao(AdvanceSearchVariableDao dao) {
        this.dao = dao;
    }

    @Override
    public List<AdvanceSearchVariableTable> getAll() {
        return dao.getAll();
    }

    @Override
    public List<AdvanceSearchVariableTable> getAdvanceSearchVariablesForView(Long viewId) {
        // Loads all variables for the view and drops those whose isExtra() is true, so only
        // regular variables reach the caller; an empty DAO result gives an empty list.
        return dao.getAdvanceSearchVariablesForView(viewId)
                .stream()
                .filter(elem -> !elem.isExtra())
                .collect(Collectors.toList());
    }

    @Override
    public String getProcessDefinitionIdForView(Long viewId) {
        return dao.getProcessDefinitionIdForView(viewId);
    }

    @Override
    public void deleteAdvanceSearchVariable(Long variableId) {
        // Uses the inherited lookup; a missing id becomes a localized ServiceException instead of
        // passing null on to delete.
        AdvanceSearchVariableTable advanceSearchVariableTable = this.get(variableId);
        if (advanceSearchVariableTable == null) {
            throw new ServiceException(messageHelper.getMessage("Zmienna_widoku_nie_istnieje"));
        }
        dao.delete(advanceSearchVariableTable);
    }

    @Override
    public Long addAdvanceSearchVariableForViewId(AdvanceVariableForm advanceVariableForm, Long viewId) {
        // The view id is stored as its string form, so viewId must not be null; the form's search
        // mode value is turned into a SearchMode by SearchMode.getEnum.
        AdvanceSearchVariableTable advanceSearchVariable = AdvanceSearchVariableTable.builder()
                .viewid(viewId.toString())
                .name(advanceVariableForm.getName())
                .value(advanceVariableForm.getValue())
                .value2(advanceVariableForm.getValue2())
                .sortType(advanceVariableForm.getSortType())
                .position(advanceVariableForm.getPosition())
                .active(advanceVariableForm.getActive())
                .uppercase(advanceVariableForm.getUpperCase())
                .searchMode(SearchMode.getEnum(advanceVariableForm.getSearchMode()))
                .showFilter(advanceVariableForm.getShowFilter())
                .disableFilter(advanceVariableForm.getDisableFilter())
                .build();
        // The id returned by save is what the caller receives; the entity is logged only after the
        // save has returned.
        Long id = dao.save(advanceSearchVariable);
        log.info("Added to DB: " + advanceSearchVariable.toString());
        return id;
    }

    @Override
    public Long addExtraSearchVariableForViewId(AdvanceVariableForm extraSearchVariable, Long viewId) {
        // Built like the regular variant but with the name prefixed by "extra-", so a form name
        // "amount" is stored as "extra-amount"; no search mode, show-filter or disable-filter
        // value is set.
        AdvanceSearchVariableTable advanceSearchVariable = AdvanceSearchVariableTable.builder()
                .viewid(viewId.toString())
                .name("extra-" + extraSearchVariable.getName())
                .value(extraSearchVariable.getValue())
                .value2(extraSearchVariable.getValue2())
                .sortType(extraSearchVariable.getSortType())
                .position(extraSearchVariable.getPosition())
                .active(extraSearchVariable.getActive())
                .uppercase(extraSearchVariable.getUpperCase())
                .build();
        Long id = dao.save(advanceSearchVariable);
        log.info("Added to DB: " + advanceSearchVariable.toString());
        return id;
    }

    @Override
    public void updateAdvanceSearchVariable(Long id, AdvanceVariableForm searchVariable) {
        // Name and view id are never changed here; only the value, sort, position, activity,
        // filter, case and search mode settings below are overwritten before the entity is written
        // back through update.
        AdvanceSearchVariableTable advanceSearchVariable = dao.get(id);
        if (advanceSearchVariable == null) {
            throw new ServiceException(messageHelper.getMessage("Zmienna_wyszukiwania_o_id_nie_istnieje", new Object[]{id}));
        }
        advanceSearchVariable.setValue(searchVariable.getValue());
        advanceSearchVariable.setValue2(searchVariable.getValue2());
        advanceSearchVariable.setSortType(searchVariable.getSortType());
        advanceSearchVariable.setPosition(searchVariable.getPosition());
        advanceSearchVariable.setActive(searchVariable.getActive());
        advanceSearchVariable.setShowFilter(searchVariable.getShowFilter());
        advanceSearchVariable.setDisableFilter(searchVariable.getDisableFilter());
        advanceSearchVariable.setUppercase(searchVariable.getUpperCase());
        advanceSearchVariable.setSearchMode(SearchMode.getEnum(searchVariable.getSearchMode()));
        this.update(advanceSearchVariable);
        // The Long id fills %d, the view id string fills the first %s, and the entity's own
        // toString supplies the trailing text.
        log.info(String.format("Changed in DB (variableId: %d, viewId: %s): %s",
                advanceSearchVariable.getId(), advanceSearchVariable.getViewid(), advanceSearchVariable));
    }

    @Override
    public void updateExtraSearchVariable(Long id, AdvanceVariableForm extraSearchVariable) {
        // Same flow as updateAdvanceSearchVariable, but it loads through the inherited get, copies
        // only value, value2, sort type, position, active and uppercase, leaves search mode and
        // filter flags as stored, and logs nothing.
        AdvanceSearchVariableTable advanceSearchVariable = this.get(id);
        if (advanceSearchVariable == null) {
            throw new ServiceException(messageHelper.getMessage("Zmienna_wyszukiwania_o_id_nie_istnieje", new Object[]{id}));
        }
        advanceSearchVariable.setValue(extraSearchVariable.getValue());
        advanceSearchVariable.setValue2(extraSearchVariable.getValue2());
        advanceSearchVariable.setSortType(extraSearchVariable.getSortType());
        advanceSearchVariable.setPosition(extraSearchVariable.getPosition());
        advanceSearchVariable.setActive(extraSearchVariable.getActive());
        advanceSearchVariable.setUppercase(extraSearchVariable.getUpperCase());
        this.update(advanceSearchVariable);
    }

    @Override
    public Optional<AdvanceSearchVariableTable> findAdvanceSearchVariableForView(Long viewId, String variableId) {
        // Delegates directly: the variable id is passed as a String and the DAO's Optional is
        // returned unchanged.
        return dao.findAdvanceSearchVariableForView(viewId, variableId);
    }
}
