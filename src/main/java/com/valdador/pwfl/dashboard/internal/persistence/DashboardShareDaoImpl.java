/*
 * Deletes every dashboard share that names a given user, first detaching each share from its
 * dashboard's share collection and then deleting it.
 */
package com.valdador.pwfl.dashboard.internal.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.dashboard.persistence.DashboardShareDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class DashboardShareDaoImpl extends HibernateEditableDao<DashboardShare, Long>
        implements DashboardShareDao {

    @Override
    public void removeDashboardSharesForUser(User user) {
        log.debug("Removing dashboard shares to user {}", user.getUserName());
        DetachedCriteria criteria = DetachedCriteria.forClass(DashboardShare.class);
        // Selects shares by their user property only; shares matched in any other way are left
        // alone.
        criteria.add(Restrictions.eq("user", user));
        List<DashboardShare> dashboardShares = this.findByCriteria(criteria);
        for (DashboardShare share : dashboardShares) {
            UserDashboard dashboard = share.getDashboard();
            // Removing the share from its dashboard's collection first keeps the loaded dashboard
            // from still listing a share whose row is deleted in the next step.
            dashboard.getDashboardShares().remove(share);
            this.delete(share);
        }
    }

}
