/*
 * Reads and writes DefaultDashboard records, each linking a user or a group to either a user
 * dashboard or a system dashboard id; the setters clear one when they store the other, so a record
 * holds one kind of default. Lookups go by user, by any of a user's groups, or by one group. The
 * user-dashboard lookups also require that the dashboard is owned by the user or shared to them,
 * using the share criterion built by the two private helpers. Those lookups project only ids and
 * then reload the chosen dashboard through DashboardDao with its gadgets.
 */
package com.valdador.pwfl.dashboard.internal.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.internal.DefaultDashboard;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.persistence.support.DefaultDashboardForUser;
import com.valdador.pwfl.dashboard.internal.persistence.support.DefaultSystemDashboardForUser;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.dashboard.persistence.DashboardDao;
import com.valdador.pwfl.dashboard.persistence.DefaultDashboardDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Repository
public class DefaultDashboardDaoImpl extends HibernateEditableDao<DefaultDashboard, Long> implements DefaultDashboardDao {

    /**
     * Reloads a dashboard by id together with its dashboardGadgets association after the
     * projection queries here return only ids.
     */
    @Autowired
    private DashboardDao dashboardDao;

    @Override
    public UserDashboard getDefaultUserDashboardForUser(User user) {
        // Returns the dashboard from the user's own record, but only if that dashboard is still
        // owned by the user or shared to them; returns null when no record qualifies.
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");
        Criteria criteria = this.getSession()
                .createCriteria(DefaultDashboard.class);
        // The inner join drops records without a user dashboard, such as those switched to a
        // system dashboard, whose dashboard is set to null; the left join on user keeps rows and
        // lets the projected user name be null.
        criteria.createAlias("dashboard", "dashboard", JoinType.INNER_JOIN);
        criteria.createAlias("user", "user", JoinType.LEFT_OUTER_JOIN);

        // Only the dashboard id and user name are projected and mapped onto
        // DefaultDashboardForUser by alias, so no entity graph is loaded by this query.
        criteria.setProjection(Projections.projectionList()
                .add(Projections.property("dashboard.id"), "dashboardId")
                .add(Projections.property("user.userName"), "userName"));
        criteria.add(Restrictions.eq("user", user));

        DetachedCriteria shared = dashboardSharedCriteria(user)
                .setProjection(Projections.property("dashboard"));
        // Access rule: the user owns the dashboard, or a share matching the user's share criterion
        // points to it.
        criteria.add(Restrictions.or(Restrictions.eq("dashboard.owner", user), Subqueries.propertyIn("dashboard", shared)));
        criteria.setResultTransformer(Transformers.aliasToBean(DefaultDashboardForUser.class));

        List<DefaultDashboardForUser> resultSet = criteria.list();
        // Rows are sorted by user name with nulls last and the first is taken; as every row here
        // matches the same user, this only picks one row when several qualify.
        Optional<DefaultDashboardForUser> defaultSystemDashboardData = resultSet.stream()
                .sorted(Comparator.comparing(DefaultDashboardForUser::getUserName, Comparator.nullsLast(String::compareTo)))
                .findFirst();
        if (!defaultSystemDashboardData.isPresent()) {
            return null;
        }
        // The id from the chosen row is reloaded with dashboardGadgets named as the association to
        // fetch.
        return this.dashboardDao.get(defaultSystemDashboardData.get().getDashboardId(),new String[] {"dashboardGadgets"});
    }

    @Override
    public UserDashboard getDefaultUserDashboardForUserGroup(User user) {
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");

        Criteria criteria = this.getSession().createCriteria(DefaultDashboard.class);
        criteria.createAlias("dashboard", "dashboard", JoinType.INNER_JOIN);
        criteria.createAlias("user", "user", JoinType.LEFT_OUTER_JOIN);

        criteria.setProjection(Projections.projectionList()
                .add(Projections.property("dashboard.id"), "dashboardId")
                .add(Projections.property("user.userName"), "userName"));
        criteria.add(Restrictions.in("group", user.getGroups()));

        DetachedCriteria shared = dashboardSharedCriteria(user)
                .setProjection(Projections.property("dashboard"));
        criteria.add(Restrictions.or(Restrictions.eq("dashboard.owner", user), Subqueries.propertyIn("dashboard", shared)));
        criteria.setResultTransformer(Transformers.aliasToBean(DefaultDashboardForUser.class));

        List<DefaultDashboardForUser> resultSet = criteria.list();
        // When several group records qualify, the first one after the null-last name sort is used.
        Optional<DefaultDashboardForUser> defaultSystemDashboardData = resultSet.stream()
                .sorted(Comparator.comparing(DefaultDashboardForUser::getUserName, Comparator.nullsLast(String::compareTo)))
                .findFirst();
        if (!defaultSystemDashboardData.isPresent()) {
            return null;
        }
        return this.dashboardDao.get(defaultSystemDashboardData.get().getDashboardId(),new String[] {"dashboardGadgets"});
    }

    @Override
    public UserDashboard getDefaultUserDashboardForGroup(UserGroup group) {
        Assert.notNull(group, "[Assertion failed] - this argument is required; it must not be null");
        Criteria criteria = this.getSession().createCriteria(DefaultDashboard.class);
        // Fetch-joins the dashboard so the returned record has it loaded; uniqueResult throws if
        // more than one record has this group.
        criteria.setFetchMode("dashboard", FetchMode.JOIN);
        criteria.add(Restrictions.eq("group", group));
        DefaultDashboard dashboard = (DefaultDashboard) criteria.uniqueResult();
        if (dashboard == null) {
            return null;
        }
        // Also null when the record holds a system dashboard, since the system setters set the
        // dashboard to null.
        return dashboard.getDashboard();
    }

    @Override
    public String getDefaultSystemDashboardIdForUser(User user) {
        // Returns the system dashboard id from the user's own record, or null when there is none
        // or it holds a user dashboard instead.
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");

        Criteria criteria = this.getSession().createCriteria(DefaultDashboard.class);
        criteria.createAlias("user", "user", JoinType.LEFT_OUTER_JOIN);

        criteria.setProjection(Projections.projectionList()
                .add(Projections.property("systemDashboardId"), "dashboardId")
                .add(Projections.property("user.userName"), "userName"));
        criteria.add(Restrictions.eq("user", user));
        // Skips records whose systemDashboardId is null, which are those pointing at a user
        // dashboard.
        criteria.add(Restrictions.isNotNull("systemDashboardId"));
        criteria.setResultTransformer(Transformers.aliasToBean(DefaultSystemDashboardForUser.class));

        List<DefaultSystemDashboardForUser> resultSet = criteria.list();
        return resultSet.stream()
                .sorted(Comparator.comparing(DefaultSystemDashboardForUser::getUserName, Comparator.nullsLast(String::compareTo)))
                .findFirst()
                .map(result -> result.getDashboardId())
                .orElse(null);
    }

    @Override
    public String getDefaultSystemDashboardIdForUserGroup(User user) {
        // Group variant: looks at records for any of the user's groups that carry a system
        // dashboard id and returns the id from the first row after the user-name sort.
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");
        Criteria criteria = this.getSession().createCriteria(DefaultDashboard.class);
        criteria.createAlias("user", "user", JoinType.LEFT_OUTER_JOIN);

        criteria.setProjection(Projections.projectionList()
                .add(Projections.property("systemDashboardId"), "dashboardId")
                .add(Projections.property("user.userName"), "userName"));
        criteria.add(Restrictions.in("group", user.getGroups()));
        criteria.add(Restrictions.isNotNull("systemDashboardId"));
        criteria.setResultTransformer(Transformers.aliasToBean(DefaultSystemDashboardForUser.class));

        List<DefaultSystemDashboardForUser> resultSet = criteria.list();
        return resultSet.stream()
                .sorted(Comparator.comparing(DefaultSystemDashboardForUser::getUserName, Comparator.nullsLast(String::compareTo)))
                .findFirst()
                .map(result -> result.getDashboardId())
                .orElse(null);
    }

    @Override
    public String getDefaultSystemDashboardIdForGroup(UserGroup group) {
        // Returns the group's stored system dashboard id, or null when there is no record or the
        // record holds a user dashboard.
        Assert.notNull(group, "[Assertion failed] - this argument is required; it must not be null");
        Criteria criteria = this.getSession().createCriteria(DefaultDashboard.class);
        criteria.add(Restrictions.eq("group", group));
        DefaultDashboard defaultDashboard = (DefaultDashboard) criteria.uniqueResult();
        return (defaultDashboard != null) ? defaultDashboard.getSystemDashboardId() : null;
    }

    @Override
    public UserDashboard getOldestAvailableDashboard(User user) {
        // Finds the earliest-created dashboard the user owns or can see through a share, and
        // returns it with gadgets loaded, or null if none exists.
        Criteria criteria = this.getSession().createCriteria(UserDashboard.class);
        criteria.setFetchMode("dashboardGadgets", FetchMode.JOIN);
        // The left join on shares keeps dashboards with no shares, so dashboards the user owns but
        // has not shared can still match.
        criteria.createAlias("dashboardShares", "share", JoinType.LEFT_OUTER_JOIN);
        criteria.addOrder(Order.asc("creationDate"));
        // Projecting only the id with one result returns just the oldest match by creationDate,
        // even when a dashboard with several shares yields several rows.
        criteria.setProjection(Projections.id());
        criteria.setMaxResults(1);

        // The owner test is added to the share disjunction, so a dashboard matches when either
        // condition holds.
        Disjunction criterion = dashboardSharedCriterion(user, "share");
        criterion.add(Restrictions.eq("owner", user));
        criteria.add(criterion);

        Long dashboardId = (Long) criteria.uniqueResult();
        if (dashboardId == null) {
            return null;
        }
        return this.dashboardDao.get(dashboardId, new String[] {"dashboardGadgets"});
    }

    @Override
    @Transactional
    public void setDefaultUserDashboardForUser(User user, UserDashboard dashboard) {
        // Updates or creates the user's record: an existing one is pointed at the dashboard and
        // its system dashboard id cleared; otherwise the record built on the next line is saved.
        Assert.notNull(dashboard, "Dashboard must not be null");
        DefaultDashboard defaultDashboard = new DefaultDashboard(user, dashboard);
        Criteria criteria = this.getSession().createCriteria(DefaultDashboard.class);
        criteria.add(Restrictions.eq("user", user));
        DefaultDashboard existing = (DefaultDashboard) criteria.uniqueResult();
        // The loaded record is managed by the session, so these changes are written on flush
        // without an explicit save.
        if (existing != null) {
            existing.setDashboard(dashboard);
            existing.setSystemDashboardId(null);
        } else {
            this.save(defaultDashboard);
        }
    }

    @Override
    @Transactional
    public void setDefaultUserDashboardForGroup(UserGroup group, UserDashboard dashboard) {
        // Group variant of the user setter, with the same update-or-create steps keyed on the
        // group.
        Assert.notNull(dashboard, "Dashboard must not be null");
        DefaultDashboard defaultDashboard = new DefaultDashboard(group, dashboard);
        Criteria criteria = this.getSession().createCriteria(DefaultDashboard.class);
        criteria.add(Restrictions.eq("group", group));
        DefaultDashboard existing = (DefaultDashboard) criteria.uniqueResult();
        if (existing != null) {
            existing.setDashboard(dashboard);
            existing.setSystemDashboardId(null);
        } else {
            this.save(defaultDashboard);
        }
    }

    @Override
    public void setDefaultSystemDashboardForUser(User user, SystemDashboard systemDashboard) {
        // Mirrors the user setter but stores the system dashboard id and clears the dashboard, and
        // it saves a new record through the session directly.
        Criteria criteria = this.getSession().createCriteria(DefaultDashboard.class);
        criteria.add(Restrictions.eq("user", user));
        DefaultDashboard existingDefaultDashboard = (DefaultDashboard) criteria.uniqueResult();
        if (existingDefaultDashboard != null) {
            existingDefaultDashboard.setSystemDashboardId(systemDashboard.getId());
            existingDefaultDashboard.setDashboard(null);
        } else {
            DefaultDashboard defaultDashboard = new DefaultDashboard(user, systemDashboard);
            this.getSession().save(defaultDashboard);
        }
    }

    @Override
    public void setDefaultSystemDashboardForGroup(UserGroup group, SystemDashboard systemDashboard) {
        // Group variant of the system setter, keyed on the group.
        Criteria criteria = this.getSession().createCriteria(DefaultDashboard.class);
        criteria.add(Restrictions.eq("group", group));
        DefaultDashboard existingDefaultDashboard = (DefaultDashboard) criteria.uniqueResult();
        if (existingDefaultDashboard != null) {
            existingDefaultDashboard.setSystemDashboardId(systemDashboard.getId());
            existingDefaultDashboard.setDashboard(null);
        } else {
            DefaultDashboard defaultDashboard = new DefaultDashboard(group, systemDashboard);
            this.getSession().save(defaultDashboard);
        }
    }

    /**
     * Selects shares that match the user's share criterion under the alias share; callers project
     * the dashboard and use the result as an IN subquery.
     */
    private DetachedCriteria dashboardSharedCriteria(User user) {
        DetachedCriteria criteria = 
                DetachedCriteria.forClass(DashboardShare.class, "share");
        criteria.add(dashboardSharedCriterion(user, "share"));
        return criteria;
    }

    /**
     * Builds an OR of share conditions on the given alias: type ALL, type USER for this user, and
     * type GROUP for any of the user's groups. The .class property compares the share entity's
     * discriminator value.
     */
    private Disjunction dashboardSharedCriterion(User user, String alias) {
        Disjunction or = Restrictions.disjunction();
        String type = alias + ".class";
        
        // shared to all
        or.add(Restrictions.eq(type, "ALL"));
        
        // shared to user
        or.add(
            Restrictions.and(
                Restrictions.eq(type, "USER"),
                Restrictions.eq(alias + ".user", user)
            )
        );
        
        // shared to group
        if (!user.getGroups().isEmpty()) {
            // Added only when the user has groups, so no IN over an empty collection is built; a
            // user without groups matches only ALL and USER shares.
            or.add(
                Restrictions.and(
                    Restrictions.eq(type, "GROUP"),
                    Restrictions.in(alias + ".group", user.getGroups())
                )
            );
        }
        
        // Returned as a Disjunction so callers can add more alternatives, as the oldest-dashboard
        // query does with the owner test.
        return or;
    }

    @Override
    public void deleteByUser(User user) {
        // A bulk HQL delete of the user's records; it runs outside the session's loaded objects,
        // so any DefaultDashboard already loaded is not updated.
        this.getSession().createQuery("delete from DefaultDashboard where user=:user")
        .setParameter("user", user)
        .executeUpdate();
    }

}
