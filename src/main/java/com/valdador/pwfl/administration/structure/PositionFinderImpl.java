/*
 * Looks up positions through Hibernate criteria: by id, symbol, name, role, unit symbols, holder
 * or vacancy, and through paged searches. It also derives reporting lines from the higherPosition
 * link. findByFilters works in two phases: it counts and pages distinct ids on a criteria joined
 * to all associations, then loads the positions for those ids in chunks. Subordinate and superior
 * lookups start from the positions held by a user name. getUserAllSubordinates repeats the
 * direct-subordinate lookup level by level until no new names appear.
 */
package com.valdador.pwfl.administration.structure;

import com.google.common.collect.Lists;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.persistence.support.hibernate.SingleAliasTransformer;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.translation.configElements.PositionTranslation;
import com.valdador.pwfl.translation.configElements.dao.PositionTranslationDao;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Hibernate;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("positionFinder")
@Transactional
@Provides(PositionFinder.class)
public class PositionFinderImpl extends BaseFinderImpl<Position, Long, PositionDao> implements PositionFinder {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PositionTranslationDao translationDao;

    @Autowired
    public void setDao(PositionDao dao) {
        this.dao = dao;
    }

    @Override
    public Position getPosition(Long id, String... joins) {
        return dao.get(id, joins);
    }

    @Override
    public List<Position> findByUserName(String userName, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
        // Fetch joins on collections repeat the root row per element; this transformer collapses
        // those rows into one Position each.
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        // Inner join, so only positions held by a user with this name match.
        dc.createAlias("user", "user");
        dc.add(Restrictions.eq("user.userName", userName));

        return dao.findByCriteria(dc);
    }

    @Override
    public Position findBySymbol(String symbol, String... joins) {
        return dao.findOneByProperty("symbol", symbol, joins);
    }

    public List<Position> findByRole(Long roleId, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        // The roles join both filters and fetches here, so the loop below leaves roles out.
        dc.setFetchMode("roles", FetchMode.JOIN);
        dc.createAlias("roles", "roles");
        dc.add(Restrictions.eq("roles.id", roleId));

        for (String join : joins) {
            if (!join.equals("roles")) {
                dc.setFetchMode(join, FetchMode.JOIN);
            }
        }
        return dao.findByCriteria(dc);
    }

    public List<Position> findByOUSymbols(List<String> ouSymbols, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        dc.setFetchMode("organizationalUnit", FetchMode.JOIN);
        dc.createAlias("organizationalUnit", "organizationalUnit");
        dc.add(Restrictions.in("organizationalUnit.symbol", ouSymbols));
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        return dao.findByCriteria(dc);
    }

    public List<Position> findByName(String positionName, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        dc.add(Restrictions.eq("name", positionName));

        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(dc);
    }

    public List<Position> findAvailablePositions(String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
        // A position counts as available when no user holds it.
        dc.add(Restrictions.isNull("user"));

        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(dc);
    }

    /**
     * Applies like filters on position name and symbol, higher position name and unit name, then
     * pages through the inherited helper; left outer joins keep positions with no higher position
     * or unit.
     */
    public CountedResult<Position> find(String positionName, String positionSymbol, String higherPositionName,
                                        String ouName, Integer start, Integer limit, Sorter sorter) {
        DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
        addLike("name", positionName, dc);
        addLike("symbol", positionSymbol, dc);
        addLike("higherPosition.name", higherPositionName, dc);
        addLike("organizationalUnit.name", ouName, dc);

        dc.createAlias("higherPosition", "higherPosition", JoinType.LEFT_OUTER_JOIN);
        dc.createAlias("organizationalUnit", "organizationalUnit", JoinType.LEFT_OUTER_JOIN);
        dc.setFetchMode("higherPosition", FetchMode.JOIN);
        dc.setFetchMode("organizationalUnit", FetchMode.JOIN);
        dc.setFetchMode("user", FetchMode.JOIN);
        CountedResult<Position> result = getCountedResult(dc, sorter, start, limit);
        // Roles are loaded after paging, one initialization per returned position, so they can be
        // read after the transaction ends; join-fetching that collection in the paged query would
        // repeat rows per role.
        for (Position position : result.getData()) {
            Hibernate.initialize(position.getRoles());
        }
        return result;
    }

    /**
     * Same as find, but filters the higher position and the unit by symbol instead of by name.
     */
    public CountedResult<Position> findByHigherPositionSymbol(String positionName, String positionSymbol,
                                                              String higherPositionSymbol, String organizationalUnitSymbol, Integer start, Integer limit, Sorter sorter) {
        DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
        addLike("name", positionName, dc);
        addLike("symbol", positionSymbol, dc);
        addLike("higherPosition.symbol", higherPositionSymbol, dc);
        addLike("organizationalUnit.symbol", organizationalUnitSymbol, dc);

        dc.createAlias("higherPosition", "higherPosition", JoinType.LEFT_OUTER_JOIN);
        dc.createAlias("organizationalUnit", "organizationalUnit", JoinType.LEFT_OUTER_JOIN);
        dc.setFetchMode("higherPosition", FetchMode.JOIN);
        dc.setFetchMode("organizationalUnit", FetchMode.JOIN);
        dc.setFetchMode("user", FetchMode.JOIN);
        CountedResult<Position> result = getCountedResult(dc, sorter, start, limit);
        for (Position position : result.getData()) {
            Hibernate.initialize(position.getRoles());
        }
        return result;
    }

    @Override
    public CountedResult<Position> findByFilters(HibernateFilter filter, Pagination pagination) {

        // Uses the session bound to the current transaction, which getCurrentSession requires to
        // exist.
        Criteria dc = sessionFactory.getCurrentSession().createCriteria(Position.class);
        createAliases(dc);
        dc.add(filter.buildCriterion());
        // The alias joins, roles in particular, can repeat a position across rows, so the total
        // counts distinct ids; for example, one position with three roles still counts as 1.
        Long total = (Long) dc.setProjection(Projections.countDistinct("id")).uniqueResult();

        boolean isPaginationNotNull = pagination != null;
        List<Long> uniqueIds;
        ProjectionList projections = Projections.projectionList()
                .add(Projections.distinct(Projections.property("id")), "id");
        if (isPaginationNotNull) {
            // The sort property is projected next to the distinct id so the query can be ordered
            // by it, since databases such as PostgreSQL require ORDER BY columns in a SELECT
            // DISTINCT list; paging then applies to distinct ids rather than joined rows.
            projections.add(Projections.property(pagination.getSorter().getProperty()));
            // The transformer keeps only the id alias from each projected row, so the list holds
            // ids alone.
            Criteria criteria = dc.setProjection(projections)
                    .addOrder(getOrder(pagination.getSorter()))
                    .setResultTransformer(new SingleAliasTransformer("id"));
            if (pagination.getStart() != null) {
                criteria.setFirstResult(pagination.getStart());
            }
            if (pagination.getLimit() != null) {
                criteria.setMaxResults(pagination.getLimit());
            }
            uniqueIds = criteria.list();
        } else {
            uniqueIds = dc.setProjection(projections)
                    .setResultTransformer(new SingleAliasTransformer("id")).list();
        }
        List<Position> positions = Lists.newArrayList();
        if (!uniqueIds.isEmpty()) {
            // Ids are loaded at most 500 per IN clause, so 1,200 ids make queries of 500, 500 and
            // 200. The sort order is applied within each chunk, and results are appended chunk by
            // chunk.
            final int chunkSize = 500;
            for (List<Long> chunk : Lists.partition(uniqueIds, chunkSize)) {
                Criteria crit = sessionFactory.getCurrentSession().createCriteria(Position.class)
                        .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
                        .add(Restrictions.in("id", chunk));
                if (isPaginationNotNull) {
                    crit.addOrder(getOrder(pagination.getSorter()));
                }
                // The aliases are recreated so that a sort property on an aliased association
                // resolves here as it did in the id query.
                createAliases(crit);
                positions.addAll(crit.list());
            }
        }
        // The total reflects all matches, while the list holds only the requested page.
        return new CountedResult<>(total, positions);
    }

    @Override
    public List<PositionTranslation> findTranslationsForLocale(Locale locale, String... joins) {
        return translationDao.findByLocale(locale, joins);
    }

    /**
     * Gathers the ids of the user's positions and finds the positions that report to any of them.
     * It returns the distinct user names holding those lower positions; vacant lower positions are
     * skipped.
     */
    @Override
    public List<String> getUserDirectSubordinates(String userId) {
        List<Long> usersIds = new ArrayList<>();
        for (Position userPositionTable : findByUserName(userId)) {
            usersIds.add(userPositionTable.getId());
        }
        // With no positions the lookup stops early, which also avoids an empty IN clause.
        if (usersIds.isEmpty()) return List.of();
        DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
        dc.add(Restrictions.in("higherPosition.id", usersIds));

        Set<String> subordinates = new HashSet<>();
        List<Position> lowerPositions = findByCriteria(dc);
        for (Position lowerPosition : lowerPositions) {
            if (lowerPosition == null) {
                continue;
            }
            // Each lower position is fetched again with its user joined, one query per position,
            // to read the holder's name.
            Position userPositionTable = getPosition(lowerPosition.getId(), "user");
            if (userPositionTable != null && userPositionTable.getUser() != null) {
                subordinates.add(userPositionTable.getUser().getUserName());
            }
        }
        // Names come from a HashSet, so each appears once, in no defined order, and the returned
        // list is unmodifiable.
        return subordinates.stream().toList();
    }

    @Override
    public List<String> getUserAllSubordinates(String userId) {
        return getUserAllSubordinates(userId, null);
    }

    @Override
    public List<String> getUserSuperiors(String username) {
        // Blank or null names give an empty, modifiable list without querying.
        if (StringUtils.isBlank(username)) {
            return new LinkedList<>();
        }
        // higherPosition and its user are join-fetched so the stream below can read them.
        // Positions with no higher position, or with a vacant one, contribute nothing, and a
        // superior appears once per position of this user they sit above.
        List<Position> positions = this.findByUserName(username, "higherPosition", "higherPosition.user");
        return positions.stream().filter(position -> position.getHigherPosition() != null
                        && position.getHigherPosition().getUser() != null)
                .map(position -> position.getHigherPosition().getUser().getUserName()).collect(Collectors.toList());
    }

    /**
     * Walks the hierarchy downwards from userId. originalUserId is the user the search started
     * from, so it is never returned; each pass adds only names not yet collected, which stops cycles.
     */
    private List<String> getUserAllSubordinates(String userId, String originalUserId) {
        if(userId.equals(originalUserId)) return List.of();
        // superior is the user the walk began from, so that user is never added back as their own
        // subordinate.
        String superior = originalUserId == null ? userId : originalUserId;
        List<String> userDirectSubordinates = getUserDirectSubordinates(userId);
         if (userDirectSubordinates.isEmpty()) return List.of();
        // The user's own name is dropped if it shows up among their direct subordinates.
        Set<String> subordinates = userDirectSubordinates.stream().filter(subordinateId -> !subordinateId.equals(userId)).collect(Collectors.toSet());
        boolean end = false;
        // Each pass asks for the direct subordinates of every name collected so far and keeps only
        // new ones; the loop ends on the first pass that adds nothing. Example: u manages a and b,
        // a manages c, and c manages u. Pass one adds c. Pass two finds only c and u, both
        // filtered out, so the result is a, b, c.
        while (!end) {
          List<String> userSubordinates = new ArrayList<>();
            for(String subordinate : subordinates) {
                userSubordinates.addAll(getUserDirectSubordinates(subordinate).stream()
                  .filter(subordinateId -> !subordinates.contains(subordinateId)
                    && !subordinateId.equals(superior))
                  .toList());
            }
            if(userSubordinates.isEmpty() || subordinates.containsAll(userSubordinates)) {
              end = true;
            } else {
                subordinates.addAll(userSubordinates);
            }
        }
        return subordinates.stream().toList();
    }

    /**
     * All joins are left outer, so positions lacking a unit, user, higher position, roles or
     * directed units still match; filter and sort expressions may use these alias names.
     */
    private void createAliases(Criteria crit) {
        crit.createAlias("directoredUnits", "directoredUnits", JoinType.LEFT_OUTER_JOIN);
        crit.createAlias("higherPosition", "higherPosition", JoinType.LEFT_OUTER_JOIN);
        crit.createAlias("roles", "roles", JoinType.LEFT_OUTER_JOIN);
        crit.createAlias("user", "user", JoinType.LEFT_OUTER_JOIN);
        crit.createAlias("organizationalUnit", "organizationalUnit", JoinType.LEFT_OUTER_JOIN);
    }

    /**
     * Anything other than ASC, including a null direction, sorts descending.
     */
    private Order getOrder(Sorter sorter) {
        if (sorter.getDirection() == SortDirection.ASC) {
            return Order.asc(sorter.getProperty());
        }
        return Order.desc(sorter.getProperty());
    }

}
