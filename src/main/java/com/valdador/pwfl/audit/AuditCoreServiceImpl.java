/*
 * Pages through audit entries in pm_audits with plain SQL. getAudits builds one WHERE clause and
 * one parameter set from the filter, counts the matching rows, then reads one sorted page with the
 * same clause, and returns both in a CountedResult. equal and range add conditions only for values
 * that are set. getAuditsForLastActivity runs the same query.
 */
package com.valdador.pwfl.audit;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;

import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Reads the audit entries of pm_audits; every filter field that is set narrows the result.
 */
@Service
public class AuditCoreServiceImpl implements AuditCoreService {

    /**
     * Sort names are lowercased and checked against this set, so only these column names reach
     * ORDER BY. Anything else, or null, sorts by id.
     */
    private static final Set<String> COLUMNS = Set.of("id", "userid", "ipaddress", "threadid", "audittype", "auditstarted",
            "auditstopped", "auditduration", "auditsuccess", "auditparams");

    private final NamedParameterJdbcTemplate jdbc;

    @Autowired
    public AuditCoreServiceImpl(DataSource dataSource) {
        this.jdbc = new NamedParameterJdbcTemplate(dataSource);
    }

    @Override
    public CountedResult<AuditDtoCore> getAudits(FilterConfigCore filterConfig, Integer offset, Integer limit, String sort,
                                                 SortDirection sortDirection) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // 1=1 lets every later condition start with AND, and with no filter set the clause matches
        // all rows.
        StringBuilder where = new StringBuilder(" WHERE 1=1");
        equal(where, params, "userid", filterConfig.getUserId());
        equal(where, params, "ipaddress", filterConfig.getIpAddress());
        equal(where, params, "threadid", filterConfig.getThreadId());
        // A null or empty type list adds no condition. Otherwise the blacklist flag decides
        // whether the listed types are excluded or kept.
        if (filterConfig.getAuditTypes() != null && !filterConfig.getAuditTypes().isEmpty()) {
            where.append(filterConfig.isAuditTypesBlackList() ? " AND audittype NOT IN (:types)" : " AND audittype IN (:types)");
            params.addValue("types", filterConfig.getAuditTypes());
        }
        range(where, params, "auditstarted", filterConfig.getAuditStartedFrom(), filterConfig.getAuditStartedTo());
        range(where, params, "auditstopped", filterConfig.getAuditStoppedFrom(), filterConfig.getAuditStoppedTo());
        range(where, params, "auditduration", filterConfig.getAuditDurationFrom(), filterConfig.getAuditDurationTo());
        if (filterConfig.getAuditSuccess() != null) {
            where.append(" AND auditsuccess = :success");
            params.addValue("success", filterConfig.getAuditSuccess());
        }
        if (StringUtils.isNotEmpty(filterConfig.getAuditDetails())) {
            where.append(" AND auditparams LIKE :details");
            // The details text is wrapped in % for a substring match, and any % or _ inside it
            // also acts as a LIKE wildcard.
            params.addValue("details", "%" + filterConfig.getAuditDetails() + "%");
        }
        // The count runs before limit and offset are added, so total covers all matching rows, not
        // just the page.
        Long total = jdbc.queryForObject("SELECT COUNT(*) FROM pm_audits" + where, params, Long.class);

        String column = sort != null && COLUMNS.contains(sort.toLowerCase()) ? sort.toLowerCase() : "id";
        StringBuilder query = new StringBuilder("SELECT * FROM pm_audits").append(where).append(" ORDER BY ").append(column)
                .append(sortDirection == SortDirection.DESC ? " DESC" : " ASC").append(", id");
        if (limit != null) {
            query.append(" LIMIT :limit");
            params.addValue("limit", limit);
        }
        // Limit and offset are each added only when given. With both null, every matching row is
        // returned.
        if (offset != null) {
            query.append(" OFFSET :offset");
            params.addValue("offset", offset);
        }
        List<AuditDtoCore> data = jdbc.query(query.toString(), params, (rs, row) -> AuditDtoCore.builder()
                .id(rs.getLong("id"))
                .userId(rs.getString("userid"))
                .ipAddress(rs.getString("ipaddress"))
                .threadId(rs.getString("threadid"))
                .auditType(rs.getString("audittype"))
                .auditStarted(rs.getLong("auditstarted"))
                .auditStopped(rs.getLong("auditstopped"))
                .auditDuration(rs.getLong("auditduration"))
                .auditSuccess(rs.getBoolean("auditsuccess"))
                .auditParams(rs.getString("auditparams"))
                .build());
        return new CountedResult<>(total != null ? total : 0, data);
    }

    @Override
    public CountedResult<AuditDtoCore> getAuditsForLastActivity(FilterConfigCore filterConfig, Integer offset, Integer limit,
                                                                String sort, SortDirection sortDirection) {
        return getAudits(filterConfig, offset, limit, sort, sortDirection);
    }

    /**
     * Null and empty strings add nothing. The parameter is named after the column, so userid binds
     * :userid.
     */
    private static void equal(StringBuilder where, MapSqlParameterSource params, String column, String value) {
        if (StringUtils.isNotEmpty(value)) {
            where.append(" AND ").append(column).append(" = :").append(column);
            params.addValue(column, value);
        }
    }

    /**
     * A bound of 0 is no bound.
     */
    private static void range(StringBuilder where, MapSqlParameterSource params, String column, long from, long to) {
        // Bounds are inclusive, and a negative bound is ignored just as 0 is. From 100 and to 0
        // give only auditstarted >= :auditstartedFrom.
        if (from > 0) {
            where.append(" AND ").append(column).append(" >= :").append(column).append("From");
            params.addValue(column + "From", from);
        }
        if (to > 0) {
            where.append(" AND ").append(column).append(" <= :").append(column).append("To");
            params.addValue(column + "To", to);
        }
    }
}
