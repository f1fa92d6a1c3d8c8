/*
 * Reads a user's most-used entries with a native SQL query rather than through the DAO, so entries
 * matched by a banned entry are filtered out in the database. Rows are mapped onto MostUsed
 * through explicit scalar types. Deleting all entries is passed straight to the DAO.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.service;

import com.talrarex.database.hibernate.query.NamedParametersQuery;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.dao.MostUsedDao;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hibernate.type.EnumType;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(MostUsedService.class)
public class MostUsedServiceImpl extends EditableServiceImpl<MostUsed, Long, MostUsedDao> implements MostUsedService {
    @Autowired
    public void setDao(MostUsedDao dao) {
        this.dao = dao;
    }

    @Transactional
    @SuppressWarnings("unchecked")
    @Override
    public List<MostUsed> getMostUsedByUser(String userId, Integer start, Integer limit) {
        Map<String, Type> scalars = new HashMap<>();
        Map<String, Object> parameters = new HashMap<>();
        // Keeps the user's rows that have no banned row with the same user, type and param. Two
        // NULL params count as a match, because NULL = NULL is not true in SQL. Results are
        // ordered by count, highest first.
        StringBuilder query = new StringBuilder()
                .append("SELECT id, userid as userId, type, param, count ")
                .append("FROM pm_most_used WHERE userid = :userId ")
                .append("AND NOT EXISTS ( ")
                .append("SELECT * FROM pm_most_used_banned ")
                .append("WHERE pm_most_used.userid = pm_most_used_banned.userid ")
                .append("AND pm_most_used.type = pm_most_used_banned.type AND (pm_most_used.param = pm_most_used_banned.param OR (pm_most_used.param is NULL AND pm_most_used_banned.param is NULL)) ")
                .append(") ")
                .append("ORDER BY count DESC");

        // Builds a Hibernate custom enum type so the type column is read into the MostUsedType
        // enum instead of a plain string.
        Properties params = new Properties();
        params.put("enumClass", "com.valdador.pwfl.dashboard.internal.gadget.mostUsed.enums.MostUsedType");
        params.put("type", "12");
        Type mostUsedTypeEnumType = dao.getSessionFactory().getTypeHelper().custom(EnumType.class, params);

        // Each key must equal a column alias in the SELECT, including userId, which renames the
        // userid column to the MostUsed property name.
        scalars.put("id", StandardBasicTypes.LONG);
        scalars.put("userId", StandardBasicTypes.STRING);
        scalars.put("type", mostUsedTypeEnumType);
        scalars.put("param", StandardBasicTypes.STRING);
        scalars.put("count", StandardBasicTypes.LONG);

        parameters.put("userId", userId);

        NamedParametersQuery namedParametersQuery = new NamedParametersQuery(
                query.toString(),
                scalars,
                parameters,
                null
        );
        // A null start or limit is passed on as 0.
        return namedParametersQuery.list(MostUsed.class, start == null ? 0 : start, limit == null ? 0 : limit);
    }

    @Transactional
    @Override
    public void deleteAll() {
        dao.deleteAll();
    }
}
