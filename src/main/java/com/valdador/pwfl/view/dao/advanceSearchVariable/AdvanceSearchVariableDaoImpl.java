/*
 * Answers per-view queries on AdvanceSearchVariableTable with Hibernate criteria. The viewid
 * column is compared as text, so each method converts the Long id with String.valueOf. The two
 * getters return the value column of the row named procDefId or processType, or null when there is
 * none. The list and Optional lookups see only rows whose active column is "on".
 */
package com.valdador.pwfl.view.dao.advanceSearchVariable;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class AdvanceSearchVariableDaoImpl extends HibernateEditableDao<AdvanceSearchVariableTable, Long>
        implements AdvanceSearchVariableDao {
    @Override
    public List<AdvanceSearchVariableTable> getAdvanceSearchVariablesForView(Long viewId) {
        // A null viewId becomes the text "null" through String.valueOf and is compared as such,
        // instead of throwing.
        DetachedCriteria dc = DetachedCriteria.forClass(AdvanceSearchVariableTable.class)
                .add(Restrictions.eq("viewid", String.valueOf(viewId)))
                .add(Restrictions.eq("active", "on"));
        return findByCriteria(dc);
    }

    @Override
    public String getProcessDefinitionIdForView(Long viewId) {
        DetachedCriteria dc = DetachedCriteria.forClass(AdvanceSearchVariableTable.class)
                .add(Restrictions.eq("viewid", String.valueOf(viewId)))
                .add(Restrictions.eq("name", "procDefId"));
        // findOne may return null; the Optional chain turns a missing row, or a row whose value is
        // null, into a null result. The active flag is not checked here.
        return Optional.ofNullable(findOne(dc))
                .map(AdvanceSearchVariableTable::getValue)
                .orElse(null);
    }

    @Override
    public String getProcessTypeForView(Long viewId) {
        DetachedCriteria dc = DetachedCriteria.forClass(AdvanceSearchVariableTable.class)
                .add(Restrictions.eq("viewid", String.valueOf(viewId)))
                .add(Restrictions.eq("name", "processType"));
        return Optional.ofNullable(findOne(dc))
                .map(AdvanceSearchVariableTable::getValue)
                .orElse(null);
    }

    @Override
    public Optional<AdvanceSearchVariableTable> findAdvanceSearchVariableForView(Long viewId, String variableName) {
        DetachedCriteria dc = DetachedCriteria.forClass(AdvanceSearchVariableTable.class)
                .add(Restrictions.eq("viewid", String.valueOf(viewId)))
                .add(Restrictions.eq("name", variableName))
                .add(Restrictions.eq("active", "on"));
        return Optional.ofNullable(findOne(dc));
    }
}
