/*
 * Read service for dashboards under the DashboardFinder contract; it runs its queries through the
 * DashboardDao injected by setDao into the inherited dao field.
 */
package com.valdador.pwfl.dashboard.internal.persistence;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.persistence.DashboardDao;
import com.valdador.pwfl.dashboard.persistence.DashboardFinder;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("dashboardFinder")
@Transactional
@Provides(DashboardFinder.class)
public class DashboardFinderImpl extends BaseFinderImpl<UserDashboard, Long, DashboardDao> implements DashboardFinder {

    @Autowired
    public void setDao(DashboardDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional(readOnly = true)
    public CountedResult<UserDashboard> findAvailableTo(User user) {
        List<UserDashboard> dashboards = dao.findAvailableTo(user);
        // The count is just the list size, since the whole unpaged result is loaded in one call.
        return new CountedResult<>(dashboards.size(), dashboards);
    }

}
