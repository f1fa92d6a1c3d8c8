/*
 * Queries User entities through Hibernate criteria on top of the shared base finder, adding
 * lookups by user name, role, position, organizational unit, group, e-mail and arbitrary filters.
 * Most paths go through the overridden findByCriteria, count and getCountedResult, which add an
 * active = true restriction unless told otherwise, so callers get only active users by default.
 * Methods that call dao.findByCriteria or qu directly skip that restriction. These overrides add
 * restrictions to the criteria passed in, so a criteria should not be reused after a call.
 * findByFilters pages in two queries: first a projected page of user names, then the full users,
 * loaded in chunks and put back in page order.
 */
package com.valdador.pwfl.administration.user;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.structure.role.RoleFilter;
import com.valdador.pwfl.administration.user.search.SimpleHibernateUserFilter;
import com.valdador.pwfl.administration.user.search.UserSorter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.security.exceptions.TooManyUsersWithSameEmailException;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userFinder")
@Transactional
@Provides(UserFinder.class)
public class UserFinderImpl extends BaseFinderImpl<User, Long, UserDao> implements UserFinder {

    /**
     * Runs criteria on the current session without the active filter, and gives findByFilters the
     * session it builds its criteria on.
     */
    @Autowired
    private QueryExecutor qu;
    /**
     * Supplies the roles linked to a process for the role-based search.
     */
    @Autowired
    private RoleFinder rf;

    @Autowired
    public void setDao(UserDao dao) {
        this.dao = dao;
    }

    @Override
    public User findByUserName(String userName, String... joins) {
        return findOneByProperty("userName", userName, joins);
    }

    public User findByUserNameIgnoreCase(String userName, boolean onlyActive, String... joins) {
        return findByUserName(userName, onlyActive, true, joins);
    }

    @Override
    public User findByUserName(String userName, boolean onlyActive, String... joins) {
        return findByUserName(userName, onlyActive, false, joins);
    }

    /**
     * Returns the first matching user or null; ignoreCase turns the equality into a
     * case-insensitive compare, and each join name is fetched eagerly in the same query.
     */
    private User findByUserName(String userName, boolean onlyActive, Boolean ignoreCase, String... joins) {
        DetachedCriteria criteria = DetachedCriteria.forClass(User.class);

        SimpleExpression loginRestriction = Restrictions.eq("userName", userName);
        if (ignoreCase) {
            loginRestriction = loginRestriction.ignoreCase();
        }

        criteria.add(loginRestriction);

        for (String join : joins) {
            criteria.setFetchMode(join, FetchMode.JOIN);
        }
        // No paging; onlyActive decides whether findByCriteria adds the active restriction.
        List<User> users = findByCriteria(criteria, null, null, onlyActive);
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * Finds users holding a position that carries the given role id; it calls the dao directly, so
     * inactive users are included, unlike the finders that go through findByCriteria.
     */
    public List<User> findByRoleId(Long roleId) {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        // From here dc points at the positions subcriteria, so the roles alias and the id
        // restriction apply to a position's roles, while the result transformer collapses the
        // joined rows to distinct users.
        dc = dc.createCriteria("positions");
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        dc.setFetchMode("roles", FetchMode.JOIN);
        dc.createAlias("roles", "roles");
        dc.add(Restrictions.eq("roles.id", roleId));
        return dao.findByCriteria(dc);
    }

    /**
     * Returns active users holding any of the given positions, through the findByCriteria
     * override.
     */
    public List<User> findByPositionIds(List<Long> positionIds) {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.createAlias("positions", "positions");
        dc.add(Restrictions.in("positions.id", positionIds));
        return findByCriteria(dc);
    }

    @Override
    public List<User> findByOUs(List<String> ouSymbols) {
        // An empty list returns an empty result without querying.
        if (ouSymbols.isEmpty()) {
            return new ArrayList<User>();
        }
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        // Active is added on the root before dc moves to the organizational unit subcriteria;
        // passing onlyActive false below keeps findByCriteria from adding its own restriction on
        // that subcriteria, where the property would be resolved against the unit.
        dc.add(Restrictions.eq("active", true));
        dc = dc.createCriteria("positions");
        dc = dc.createCriteria("organizationalUnit");
        dc.add(Restrictions.in("symbol", ouSymbols));
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        return findByCriteria(dc, null, null, false);
    }

    public List<User> findByOU(String ouSymbol) {
        return findByOUs(Arrays.asList(ouSymbol));
    }

    @Override
    public List<User> findByGroup(String groupName) {
        return findByGroups(Arrays.asList(groupName));
    }

    @Override
    public List<User> findByGroups(List<String> groups) {
        // Sorted by user name ascending, with no page limit.
        return this.findByGroups(groups, new Sorter("userName"), 0, Integer.MAX_VALUE).getData();
    }

    /**
     * Returns one page of active users in any of the named groups together with the total number
     * of such users; an empty group list gives total 0 and runs no query.
     */
    public CountedResult<User> findByGroups(List<String> groups, Sorter sorter, int start, int limit) {
        if (groups.isEmpty()) {
            return new CountedResult<>(0, new LinkedList<>());
        }
        DetachedCriteria criteria = createGroupsCriteria(groups);
        criteria.addOrder(sorter.getDirection() == SortDirection.ASC ? Order.asc(sorter.getProperty())
                : Order.desc(sorter.getProperty()));
        List<User> data = findByCriteria(criteria, start, limit);
        // The total uses a second, freshly built criteria instead of the ordered one; count adds
        // the active restriction to it.
        Long total = count(createGroupsCriteria(groups));
        return new CountedResult<>(total, data);
    }

    private DetachedCriteria createGroupsCriteria(List<String> groups) {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.createAlias("groups", "groups");
        dc.add(Restrictions.in("groups.name", groups));
        return dc;
    }

    /**
     * Returns active users, one per user despite the fetch joins, paged by start and limit.
     */
    public List<User> getAll(Integer start, Integer limit, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.add(Restrictions.eq("active", true));
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        return findByCriteria(dc, start, limit);
    }

    @Override
    public List<User> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult) {
        return findByCriteria(dc, firstResult, maxResult, true);
    }

    /**
     * onlyActive true adds active = true to dc itself before delegating to the base paging query.
     */
    @Override
    public List<User> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult, boolean onlyActive) {
        if (onlyActive) {
            dc.add(Restrictions.eq("active", true));
        }
        return super.findByCriteria(dc, firstResult, maxResult);
    }

    @Override
    public List<User> findByCriteria(DetachedCriteria dc) {
        return this.findByCriteria(dc, null, null);
    }

    /**
     * Always counts only active users, so countAll returns the number of active users.
     */
    @Override
    public long count(DetachedCriteria dc) {
        dc.add(Restrictions.eq("active", true));
        return super.count(dc);
    }

    @Override
    public long countAll() {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        return count(dc);
    }

    /**
     * Restricts both the page and the total to active users.
     */
    @Override
    public CountedResult<User> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit) {
        dc.add(Restrictions.eq("active", true));
        return super.getCountedResult(dc, sorter, start, limit);
    }

    /**
     * Returns the user names of members of any named group; it reads through qu, so inactive users
     * are not filtered out, and an empty list runs no query.
     */
    @Override
    public List<String> findUserNamesByGroups(List<String> groups) {
        if (groups.isEmpty()) {
            return new ArrayList<>();
        }
        DetachedCriteria dc = createGroupsCriteria(groups);
        dc.setProjection(Projections.property("userName"));
        return qu.findByCriteria(dc);
    }

    public List<User> findByRoles(List<RoleFilter> filters) {
        // found users by internal role id, or by role id and process of this role
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        // Each filter becomes a conjunction of its non-blank parts and the filters are or-ed; for
        // example {roleIds [7], packageId "p"} and {processDefId "d"} give (roleId in (7) and
        // packageId = p) or (processDefId = d or the package-level role branch). Results come
        // straight from the dao, so inactive users are included.
        dc = dc.createCriteria("positions");
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        dc.setFetchMode("roles", FetchMode.JOIN);
        dc.createAlias("roles", "roles");
        Disjunction or = Restrictions.disjunction();
        for (RoleFilter roleFilter : filters) {
            Conjunction and = Restrictions.conjunction();
            if (CollectionUtils.isNotEmpty(roleFilter.getRoleIds())) {
                and.add(Restrictions.in("roles.roleId", roleFilter.getRoleIds()));
            }
            if (StringUtils.isNotBlank(roleFilter.getPackageId())) {
                and.add(Restrictions.eq("roles.packageId", roleFilter.getPackageId()));
            }
            if (StringUtils.isNotBlank(roleFilter.getProcessDefId())) {
                Disjunction por = Restrictions.disjunction();
                por.add(Restrictions.eq("roles.processDefId", roleFilter.getProcessDefId()));

                // Widens the process match to package-level roles that rf links to this process
                // but that carry no process of their own.
                addGlobalRolesUsedInProcess(por, roleFilter.getProcessDefId());

                and.add(por);
            }
            or.add(and);
        }
        dc.add(or);
        return dao.findByCriteria(dc);
    }

    /**
     * Collects the ids of package-level roles returned for the process and, if any, adds a branch
     * matching roles with a null processDefId and one of those ids; with none found the
     * disjunction is left unchanged.
     */
    private void addGlobalRolesUsedInProcess(Disjunction dc, String processDefId) {
        List<Role> roles = rf.findByProcess(processDefId);
        List<Long> globalRoleIds = new ArrayList<>();
        for (Role role : roles) {
            if (role.isPackageLevel()) {
                globalRoleIds.add(role.getId());
            }
        }
        if (!globalRoleIds.isEmpty()) {
            Conjunction and = Restrictions.conjunction();
            and.add(Restrictions.isNull("roles.processDefId"));
            and.add(Restrictions.in("roles.id", globalRoleIds));
            dc.add(and);
        }
    }

    public CountedResult<User> findByFilters(List<HibernateFilter> filters, UserSorter sorter, int start, int limit) {
        CountedResult<User> result = new CountedResult<>();

        // Creating SubCriteria with restrictions (filter) and projections
        Criteria subCriteria = qu.getSession().createCriteria(User.class);
        // The value of a SimpleHibernateUserFilter on active is used if one exists, otherwise
        // true; both the page query and the full load below use this one value.
        boolean active = getDefaultActive(filters);
        subCriteria.add(Restrictions.eq("active", active));
        if (CollectionUtils.isNotEmpty(filters)) {
            // Left outer joins keep users without positions, units, roles or groups while giving
            // the filters these aliases to refer to.
            subCriteria.createAlias("positions", "positions", JoinType.LEFT_OUTER_JOIN);
            subCriteria.createAlias("positions.organizationalUnit", "organizationalUnit", JoinType.LEFT_OUTER_JOIN);
            subCriteria.createAlias("positions.roles", "roles", JoinType.LEFT_OUTER_JOIN);
            subCriteria.createAlias("groups", "groups", JoinType.LEFT_OUTER_JOIN);
            for (HibernateFilter filter : filters) {
                subCriteria.add(filter.buildCriterion());
            }
        }

        // Counting total for current criteria
        result.setTotal(((Long) subCriteria
                .setProjection(Projections.countDistinct("userName"))
                .uniqueResult())
                .intValue());

        // Finding users for CriteraQuery
        ProjectionList pl = Projections.projectionList();
        // This list replaces the count projection set above; it selects distinct user names, so a
        // user repeated by the joins appears once, just as the total counts distinct names.
        pl.add(Projections.distinct(Property.forName("userName")), "userName");

        // Adding sort
        if (sorter != null) {
            String sortProperty = sorter.getProperty();
            if (!"userName".equals(sortProperty)) {
                // A sort on another property adds that column to the selection, so it is part of
                // the distinct rows and is set on the partial User by the alias transformer.
                pl.add(Property.forName(sortProperty), sortProperty);
            }
            if (sorter.getDirection() == SortDirection.ASC) {
                subCriteria.addOrder(Order.asc(sorter.getProperty()));
            } else {
                subCriteria.addOrder(Order.desc(sorter.getProperty()));
            }
        }
        subCriteria.setProjection(pl);
        // Each row becomes a User with only the projected fields set, in sort order, cut to start
        // and limit.
        subCriteria.setResultTransformer(Transformers.aliasToBean(User.class));
        subCriteria.setFirstResult(start);
        subCriteria.setMaxResults(limit);
        List<User> partialUsers = subCriteria.list();
        List<String> userNames = getUserNamesToFind(partialUsers);

        // Finding complete user object
        List<User> users = new ArrayList<>();
        if (!userNames.isEmpty()) {
            UserFinder uf = FinderFactory.getUserFinder();

            // Loading in chunks of 500 bounds the size of each IN list; for example 1,200 names
            // become queries of 500, 500 and 200 names.
            int chunkSize = 500;
            List<List<String>> chunks = Lists.partition(userNames, chunkSize);
            for (List<String> chunk : chunks) {
                DetachedCriteria dc = DetachedCriteria.forClass(User.class);
                dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
                dc.add(Restrictions.in("userName", chunk));
                dc.setFetchMode("positions", FetchMode.JOIN);
                dc.setFetchMode("positions.organizationalUnit", FetchMode.JOIN);
                dc.setFetchMode("groups", FetchMode.JOIN);
                dc.setFetchMode("positions.roles", FetchMode.JOIN);
                // The same active value is passed, so with active false no active restriction is
                // added and the users of an inactive page still load.
                users.addAll(uf.findByCriteria(dc, null, null, active));
            }

            // The chunk queries return users in no set order, so each one is put back at the index
            // its name had in the page; page names [b, a] give indexes {b: 0, a: 1}, so loaded [a,
            // b] become [b, a].
            Map<String, Integer> userIndexes = Maps.newHashMap();
            for (int i = 0; i < partialUsers.size(); i++) {
                userIndexes.put(partialUsers.get(i).getUserName(), i);
            }
            User[] sorted = new User[users.size()];
            for (User user : users) {
                int index = userIndexes.get(user.getUserName());
                sorted[index] = user;
            }
            users = Arrays.asList(sorted);
        }
        result.setData(users);

        return result;
    }

    /**
     * Matches the e-mail case-insensitively among active users only; more than one match throws
     * TooManyUsersWithSameEmailException, and none gives an empty Optional.
     */
    @Override
    public Optional<User> findByEmail(String email) {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.add(Restrictions.eq("email", email).ignoreCase());
        dc.add(Restrictions.eq("active", true));

        List<User> users = dao.findByCriteria(dc);
        if (users.size() > 1) {
            throw new TooManyUsersWithSameEmailException();
        } else {
            return Optional.ofNullable(users.isEmpty() ? null : users.get(0));
        }
    }

    /**
     * inactive true leaves dc unrestricted so inactive users are counted too; false restricts to
     * active users as count(dc) does.
     */
    public long count(DetachedCriteria dc, boolean inactive) {
        if (!inactive) {
            dc.add(Restrictions.eq("active", true));
        }
        return super.count(dc);
    }

    private List<String> getUserNamesToFind(List<User> users) {
        List<String> userNames = new ArrayList<>();
        for (User u : users) {
            userNames.add(u.getUserName());
        }
        return userNames;
    }

    /**
     * Returns the value of the first SimpleHibernateUserFilter whose property is active, cast to
     * Boolean, or true when no filter sets it.
     */
    private Boolean getDefaultActive(List<HibernateFilter> filters) {
        for (HibernateFilter filter : filters) {
            if (filter instanceof SimpleHibernateUserFilter) {
                if (((SimpleHibernateUserFilter) filter).getProperty().equals("active")) {
                    return (Boolean) ((SimpleHibernateUserFilter) filter).getValue();
                }
            }
        }
        return true;
    }
}
