/*
 * Builds Hibernate DetachedCriteria queries over user dashboards and hands them to the inherited
 * findOne, findByCriteria and countByCriteria helpers. The access rule lives in
 * availableToCriteria: a dashboard matches when the user owns it or its id is in a subquery of
 * dashboards named by matching shares. Both the listing and the single-dashboard access check
 * reuse it, and listings order by creation date, so the first available dashboard is the oldest
 * match.
 */
package com.valdador.pwfl.dashboard.internal.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.dashboard.persistence.DashboardDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.springframework.stereotype.Repository;
import org.springframework.util.Assert;

/**
 * Data access for user dashboards; "available" means owned by the user or shared to the user by an
 * ALL, USER or GROUP share.
 */
@Repository
public class DashboardDaoImpl extends HibernateEditableDao<UserDashboard, Long> implements DashboardDao {

    @Override
    public Optional<UserDashboard> findDashboardByUserAndName(User user, String name) {
        DetachedCriteria criteria = DetachedCriteria.forClass(UserDashboard.class);
        criteria.add(Restrictions.eq("owner", user));
        criteria.add(Restrictions.eq("name", name));
        return Optional.ofNullable(findOne(criteria));
    }

    @Override
    public Optional<UserDashboard> findFirstAvailableDashboard(User user) {
        // Runs the full listing query and keeps only its head rather than limiting the query to
        // one row.
        return findAvailableTo(user).stream().findFirst();
    }

    @Override
    public List<UserDashboard> getDashboardsOwnedByUser(String userName) {
        DetachedCriteria criteria = DetachedCriteria.forClass(UserDashboard.class);
        // The alias joins the owner entity, which the criteria API needs before it can filter on
        // owner.userName.
        criteria.createAlias("owner", "owner");
        criteria.add(Restrictions.eq("owner.userName", userName));
        criteria.addOrder(Order.asc("creationDate"));
        return findByCriteria(criteria);
    }

    @Override
    public boolean isDashboardAccessibleForUser(UserDashboard dashboard, User user) {
        Assert.notNull(dashboard, "Dashboard must not be null");
        DetachedCriteria criteria = availableToCriteria(user);
        // The id restriction narrows the owner-or-share criteria to this one dashboard, so a count
        // above zero means the user may see it.
        criteria.add(Restrictions.idEq(dashboard.getId()));
        return countByCriteria(criteria) > 0;
    }

    @Override
    public List<UserDashboard> findAvailableTo(User user) {
        DetachedCriteria criteria = availableToCriteria(user);
        criteria.addOrder(Order.asc("creationDate"));
        return findByCriteria(criteria);
    }

    private DetachedCriteria availableToCriteria(User user) {
        Assert.notNull(user, "User must not be null");
        DetachedCriteria shared = DetachedCriteria.forClass(DashboardShare.class, "share");
        shared.add(dashboardSharedCriterion(user, "share"));
        // Projecting the share's dashboard makes the subquery yield dashboard ids for the IN test
        // on id.
        shared.setProjection(Projections.property("share.dashboard"));

        DetachedCriteria criteria = DetachedCriteria.forClass(UserDashboard.class);
        criteria.add(Restrictions.or(Restrictions.eq("owner", user), Subqueries.propertyIn("id", shared)));
        return criteria;
    }

    /**
     * The OR of the share rules for the alias; ".class" compares the share's discriminator.
     */
    private Disjunction dashboardSharedCriterion(User user, String alias) {
        Disjunction or = Restrictions.disjunction();
        String type = alias + ".class";
        // Each share kind is matched by discriminator: ALL needs nothing more, USER needs this
        // user, and GROUP needs one of the user's groups.
        or.add(Restrictions.eq(type, DashboardShare.SHARE_ALL));
        or.add(Restrictions.and(Restrictions.eq(type, DashboardShare.SHARE_USER), Restrictions.eq(alias + ".user", user)));
        // An IN over an empty collection is not valid, so users without groups skip the group rule.
        if (!user.getGroups().isEmpty()) {
            or.add(Restrictions.and(Restrictions.eq(type, DashboardShare.SHARE_GROUP),
                    Restrictions.in(alias + ".group", user.getGroups())));
        }
        return or;
    }

}
