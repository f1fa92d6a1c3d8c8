/*
 * Builds Hibernate criteria queries over Substitution records and runs them through the inherited
 * BaseFinderImpl helpers, returning either counted, paged results or plain lists. Each public
 * finder starts a fresh DetachedCriteria and adds aliases for the substituted user, the substitute
 * and the optional role. It then applies its own restrictions and calls addJoins, so those
 * associations are fetched with the main row. Date checks compare the numeric lStartDate and
 * lFinishDate properties against epoch milliseconds, and a null finish date means open-ended. The
 * organizational-unit search asks ouFinder for unit ids and falls back to the per-user search when
 * there are none.
 */
package com.valdador.pwfl.administration.substitution;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("substitutionFinder")
@Transactional
@Provides(SubstitutionFinder.class)
public class SubstitutionFinderImpl extends BaseFinderImpl<Substitution, Long, SubstitutionDao> implements SubstitutionFinder {

    @Autowired
    SubstitutionService service;
    @Autowired
    OrganizationalUnitFinder ouFinder;
    
    /**
     * Stores the DAO in the dao field that is not declared here but is used by the inherited query
     * helpers.
     */
    @Autowired
    public void setDao(SubstitutionDao dao) {
        this.dao = dao;
    }

    @Override
    public CountedResult<Substitution> findAll(LocalDate fromDate, Pagination pagination) {
        DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);

        addFromDateRestriction(dc, fromDate);

        addJoins(dc);
        // Substituted and substitute are inner joins, while role is a left outer join so
        // substitutions without a role are still listed.
        dc.createAlias("substituted", "substituted");
        dc.createAlias("substitute", "substitute");
        dc.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);

        return getCountedResult(dc, pagination.getSorter(), pagination.getStart(), pagination.getLimit());
    }

    @Override
    public CountedResult<Substitution> findAllForUser(String userName, LocalDate fromDate, Pagination pagination) {
        DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);

        addFromDateRestriction(dc, fromDate);

        // Matches substitutions where the given user is on either side, whether being replaced or
        // replacing someone.
        Disjunction or = Restrictions.disjunction();
        dc.createAlias("substituted", "substituted");
        or.add(Restrictions.eq("substituted.userName", userName));
        dc.createAlias("substitute", "substitute");
        or.add(Restrictions.eq("substitute.userName", userName));
        dc.add(or);
        dc.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);
        addJoins(dc);

        return getCountedResult(dc, pagination.getSorter(), pagination.getStart(), pagination.getLimit());
    }

    @Override
    public List<Substitution> findOverlappedSubstitutions(Substitution substitution) {
        Long id = substitution.getId();
        String processDefId = substitution.getProcessDefId();
        Role role = substitution.getRole();
        User substituted = substitution.getSubstituted();
        User substitute = substitution.getSubstitute();

        // The start date is dereferenced without a null check, so it must be set. A missing finish
        // date leaves finishDate null, which selects the open-ended branch below.
        Long startDate = substitution.getStartDate().toDateTime().getMillis();
        Long finishDate = null;
        if (substitution.getFinishDate() != null) {
            finishDate = substitution.getFinishDate().toDateTime().getMillis();
        }

        DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);

        // An already saved substitution is excluded so that it is not reported as overlapping
        // itself.
        if (id != null) {
            dc.add(Restrictions.ne("id", id));
        }

        // Without a process, only other process-less substitutions can collide. With a process,
        // both same-process and process-less ones collide.
        if (processDefId == null) {
            dc.add(Restrictions.isNull("processDefId"));
        } else {
            Disjunction orProcess = Restrictions.disjunction();
            orProcess.add(Restrictions.isNull("processDefId"));
            orProcess.add(Restrictions.eq("processDefId", processDefId));
            dc.add(orProcess);
        }

        // The left outer join keeps role-less rows so that the null checks on the role can match
        // them.
        dc.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);
        if (role == null) {
            dc.add(Restrictions.isNull("role.id"));
        } else {
            Disjunction orRole = Restrictions.disjunction();
            orRole.add(Restrictions.isNull("role"));
            orRole.add(Restrictions.eq("role.id", role.getId()));
            dc.add(orRole);
        }

        // Example with a new range of 10 to 20: existing 5 to 12 matches the first branch,
        // existing 15 with no finish matches the second, and existing 12 to 18 matches the third.
        // Existing 21 to 30 and existing 1 to 9 match none.
        if (finishDate != null) {
            // nowa substytucja ma datę zakończenia

            Disjunction or = Restrictions.disjunction();

            // start new >= start existing && start new <= finish existing
            Disjunction orStart = Restrictions.disjunction();
            Conjunction andStart = Restrictions.conjunction();
            andStart.add(Restrictions.le("lStartDate", startDate));
            orStart.add(Restrictions.isNull("lFinishDate"));
            orStart.add(Restrictions.ge("lFinishDate", startDate));
            andStart.add(orStart);
            or.add(andStart);

            // finish new >= start existing && finish new <= finish existing
            Disjunction orFinish = Restrictions.disjunction();
            Conjunction andFinish = Restrictions.conjunction();
            andFinish.add(Restrictions.le("lStartDate", finishDate));
            orFinish.add(Restrictions.isNull("lFinishDate"));
            orFinish.add(Restrictions.ge("lFinishDate", finishDate));
            andFinish.add(orFinish);
            or.add(andFinish);

            // start existing >= start new && finish existing <= finish new
            Conjunction and = Restrictions.conjunction();
            and.add(Restrictions.ge("lStartDate", startDate));
            and.add(Restrictions.le("lFinishDate", finishDate));
            or.add(and);

            dc.add(or);
        } else {
            // nowa substytucja nie ma daty zakończenia:
            // finish existing == null || finish existing >= start new

            Disjunction orStart = Restrictions.disjunction();
            // Example with a new start of 10: an existing one finishing at 9 is skipped, while one
            // finishing at 10 or later, or never, is returned.
            orStart.add(Restrictions.isNull("lFinishDate"));
            orStart.add(Restrictions.ge("lFinishDate", startDate));
            dc.add(orStart);
        }

        // Only substitutions between the same pair of users count as overlapping, so both users on
        // the argument must be non-null.
        dc.createAlias("substituted", "substituted");
        dc.add(Restrictions.eq("substituted.userName", substituted.getUserName()));
        dc.createAlias("substitute", "substitute");
        dc.add(Restrictions.eq("substitute.userName", substitute.getUserName()));

        addJoins(dc);

        // Unlike the other finders, this returns a plain unpaged list.
        return findByCriteria(dc);
    }

    @Override
    public CountedResult<Substitution> findSubstitutionsForUserOus(String userName, LocalDate fromDate, boolean includeSubOus, Pagination pagination) {
        List<OrganizationalUnit> ous = new ArrayList<>();
        // With includeSubOus the units come from getSubOrganizationalUnitsForUser, otherwise from
        // findByUserName.
        if (includeSubOus == true) {
            ous = ouFinder.getSubOrganizationalUnitsForUser(userName);
        } else {
            ous = ouFinder.findByUserName(userName);
        }
        List<Long> ouIds = new ArrayList<>(ous.size());
        for (OrganizationalUnit ou : ous) {
            ouIds.add(ou.getId());
        }
        // The IN restriction is built only when at least one unit id exists. Otherwise the user's
        // own substitutions are returned with the same date filter and paging.
        if (CollectionUtils.isNotEmpty(ouIds)) {
            DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
            addFromDateRestriction(dc, fromDate);

            Disjunction or = Restrictions.disjunction();
            dc.createAlias("substituted", "substituted");
            // Positions and their units are left-joined on both sides, so a substitution matches
            // if either user holds a position in any listed unit.
            dc.createAlias("substituted.positions", "substitutedPositions", JoinType.LEFT_OUTER_JOIN);
            dc.createAlias("substitutedPositions.organizationalUnit", "substitutedOu", JoinType.LEFT_OUTER_JOIN);
            or.add(Restrictions.in("substitutedOu.id", ouIds));
            dc.createAlias("substitute", "substitute");
            dc.createAlias("substitute.positions", "substitutePositions", JoinType.LEFT_OUTER_JOIN);
            dc.createAlias("substitutePositions.organizationalUnit", "substituteOu", JoinType.LEFT_OUTER_JOIN);
            or.add(Restrictions.in("substituteOu.id", ouIds));
            dc.add(or);
            addJoins(dc);

            return getCountedResult(dc, pagination);
        } else {
            return findAllForUser(userName, fromDate, pagination);
        }
    }

    @Override
    public CountedResult<Substitution> findByFilters(HibernateFilter filters, Pagination pagination) {
        // A null filter adds no restriction, so every substitution is returned, paged.
        final DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
        dc.createAlias("substituted", "substituted");
        dc.createAlias("substitute", "substitute");
        dc.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);
        if (filters != null) {
            dc.add(filters.buildCriterion());
        }
        addJoins(dc);
        
        return getCountedResult(dc, pagination);
    }

    private void addJoins(DetachedCriteria dc) {
        // Fetching these three associations by join loads them in the same query as each
        // substitution. The paths match the aliases the callers create.
        dc.setFetchMode("substituted", FetchMode.JOIN);
        dc.setFetchMode("substitute", FetchMode.JOIN);
        dc.setFetchMode("role", FetchMode.JOIN);
    }

    private void addFromDateRestriction(DetachedCriteria dc, LocalDate fromDate) {
        // A null fromDate adds nothing. Otherwise open-ended substitutions are kept, along with
        // those finishing at or after fromDate's midnight in the default time zone, as epoch
        // milliseconds.
        if (fromDate != null) {
            Disjunction or = Restrictions.disjunction();
            or.add(Restrictions.isNull("lFinishDate"));
            or.add(Restrictions.ge("lFinishDate", fromDate.toDate().getTime()));
            dc.add(or);
        }
    }
}
