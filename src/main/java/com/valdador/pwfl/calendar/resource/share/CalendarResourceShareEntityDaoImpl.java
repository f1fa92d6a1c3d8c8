/*
 * Builds Hibernate criteria queries over CalendarResourceShareEntity. A share reaches a user
 * either through its user property or through its group property, when that group is one of the
 * user's groups. The user-facing queries join these two conditions with OR. The existence checks
 * count matching rows and report whether the count is above zero.
 */
package com.valdador.pwfl.calendar.resource.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import static org.hibernate.criterion.Restrictions.and;
import static org.hibernate.criterion.Restrictions.eq;
import static org.hibernate.criterion.Restrictions.in;
import static org.hibernate.criterion.Restrictions.or;

@Repository
class CalendarResourceShareEntityDaoImpl extends HibernateEditableDao<CalendarResourceShareEntity, Long> implements CalendarResourceShareEntityDao {

    /**
     * Returns shares granted to the user directly or to any group in user.getGroups(). If there is
     * one share for the user and another for one of the user's groups, both come back.
     */
    @Override
    public List<CalendarResourceShareEntity> getCalendarResourceSharesForUser(final User user) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarResourceShareEntity.class);
        detachedCriteria.add(or(
                eq("user", user),
                in("group", user.getGroups())
        ));
        return findByCriteria(detachedCriteria);
    }

    /**
     * Uses the same user-or-group condition, joined with AND to the resource. Only shares on the
     * resource itself match, not shares whose resource is null and whose resourceGroup is set.
     */
    @Override
    public boolean doesShareExist(final User user, final CalendarResourceEntity resource) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarResourceShareEntity.class);
        detachedCriteria.add(and(
                or(
                        eq("user", user),
                        in("group", user.getGroups())
                ),
                eq("resource", resource)
        ));
        return countByCriteria(detachedCriteria) > 0;
    }

    /**
     * Matches only shares on exactly this group. Parent groups are not checked here; the service
     * walks them one call at a time.
     */
    @Override
    public boolean doesShareExist(final User user, final CalendarResourceGroupEntity resourceGroup) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarResourceShareEntity.class);
        detachedCriteria.add(and(
                or(
                        eq("user", user),
                        in("group", user.getGroups())
                ),
                eq("resourceGroup", resourceGroup)
        ));
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public List<CalendarResourceShareEntity> getCalendarResourceSharesForResource(final CalendarResourceEntity resource) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarResourceShareEntity.class);
        detachedCriteria.add(
                eq("resource", resource)
        );
        return findByCriteria(detachedCriteria);
    }

    @Override
    public List<CalendarResourceShareEntity> getCalendarResourceSharesForResourceGroup(final CalendarResourceGroupEntity resourceGroup) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarResourceShareEntity.class);
        detachedCriteria.add(
                eq("resourceGroup", resourceGroup)
        );
        return findByCriteria(detachedCriteria);
    }

    /**
     * Adds one equality per non-null argument and none for null ones, so a null argument matches
     * any value rather than only nulls. For example, resource R and user U with the others null
     * matches any share on R for U, whatever its resourceGroup and group hold. With all four
     * arguments null, every stored share counts.
     */
    @Override
    public boolean existsByResourceUserAndGroup(CalendarResourceEntity resource, CalendarResourceGroupEntity resourceGroup, User user, UserGroup group) {
        DetachedCriteria criteria = DetachedCriteria.forClass(CalendarResourceShareEntity.class);
        if (resource != null) {
            criteria.add(Restrictions.eq("resource", resource));
        }

        if (resourceGroup != null) {
            criteria.add(Restrictions.eq("resourceGroup", resourceGroup));
        }

        if (user != null) {
            criteria.add(Restrictions.eq("user", user));
        }

        if (group != null) {
            criteria.add(Restrictions.eq("group", group));
        }
        return countByCriteria(criteria) > 0;
    }

}
