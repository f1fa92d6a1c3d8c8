/*
 * Builds the core system default views for a user. Dashboard and task box are always included,
 * while administration, create process, calendar, process search and statistics appear only when
 * the matching right from the right tree is granted. Each candidate is built by its own method
 * returning an Optional, and getDefaultViewsForUser appends the present ones in a fixed order.
 * Rights come from Authorization.checkRight, with SQL failures rethrown as ServiceException and
 * only results 0 or 1 treated as granted.
 */
package com.valdador.pwfl.administration.user.defaultView;

import static com.talrarex.database.authorization.RightTreeBuilder.builder;

import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.defaultView.DefaultView;
import com.valdador.plugin.framework.defaultView.DefaultViewProvider;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class SystemDefaultViewProvider implements DefaultViewProvider {

    /**
     * Integer.MIN_VALUE is the lowest possible order, so no other provider's entry can come before
     * the dashboard in ascending order.
     */
    private static final int DASHBOARD_ORDER = Integer.MIN_VALUE;

    /**
     * Steps of 1000 leave room between entries: the archive provider uses 2100 to 2500, between
     * CREATE_PROCESS_ORDER and CALENDAR_ORDER, and user views start at 10000.
     */
    private static final int ADMINISTRATION_ORDER = 0;
    private static final int TASK_BOX_ORDER = 1000;
    private static final int CREATE_PROCESS_ORDER = 2000;
    private static final int CALENDAR_ORDER = 3000;
    private static final int SEARCH_ORDER = 4000;
    private static final int STATISTICS_ORDER = 5000;

    private final MessageHelperBean messageHelper;

    @Override
    public List<DefaultView> getDefaultViewsForUser(String userId) {
    	  List<DefaultView> defaultViews = new LinkedList<>();
    	  
          // The dashboard and task box methods always return a value, so those two entries are in
          // every result.
          getDashboardDefaultView().ifPresent(defaultViews::add);
          getAdministrationDefaultView(userId).ifPresent(defaultViews::add);
          getTaskBoxDefaultView().ifPresent(defaultViews::add);
          getCreateProcessDefaultView(userId).ifPresent(defaultViews::add);
          getCalendarDefaultView(userId).ifPresent(defaultViews::add);
          getSearchDefaultView(userId).ifPresent(defaultViews::add);
          getStatisticsDefaultView(userId).ifPresent(defaultViews::add);

          return defaultViews;
    }

    private Optional<DefaultView> getDashboardDefaultView() {
        return Optional.of(new DefaultView("dashboard", messageHelper.getMessage("dashboard.label"),
                "UserDashboard.do?showDefault=true", DASHBOARD_ORDER));
    }

    private Optional<DefaultView> getAdministrationDefaultView(String userId) {
        int adminRights = getRights(builder().system().admin().build(), userId);
        // A denied right yields Optional.empty, which ifPresent in getDefaultViewsForUser skips.
        if (!hasRights(adminRights)) {
            return Optional.empty();
        }
        return Optional.of(new DefaultView("admin", messageHelper.getMessage("Administracja"),
                "Admin.do", ADMINISTRATION_ORDER));
    }

    private Optional<DefaultView> getTaskBoxDefaultView() {
        // The task box opens the work list filtered to the OPEN activity state, with activities
        // refreshed.
        return Optional.of(new DefaultView("task", messageHelper.getMessage("Skrzynka_zadan"),
                "ShowWorkListAction.do?refreshActivities=true&activityState=" + OpenUserActivityState.OPEN.getValue(),
                TASK_BOX_ORDER));
    }

    private Optional<DefaultView> getCreateProcessDefaultView(String userId) {
        // Path system/workflow/processes/create; the same processes branch also gates search and
        // statistics.
        int createProcessRights = getRights(builder().system().workflow().processes().create().build(), userId);
        if (!hasRights(createProcessRights)) {
            return Optional.empty();
        }
        return Optional.of(new DefaultView("createprocess", messageHelper.getMessage("Nowy_proces"),
                "ViewProcessesToStart.do", CREATE_PROCESS_ORDER));
    }

    private Optional<DefaultView> getCalendarDefaultView(String userId) {
        int calendarRights = getRights(builder().system().workflow().calendar().build(), userId);
        if (!hasRights(calendarRights)) {
            return Optional.empty();
        }
        return Optional.of(new DefaultView("calendar", messageHelper.getMessage("Moj_kalendarz"),
                "Calendar.do", CALENDAR_ORDER));
    }

    private Optional<DefaultView> getSearchDefaultView(String userId) {
        // Process search is gated by the view right on processes, not by a dedicated search right.
        int searchRights = getRights(builder().system().workflow().processes().view().build(), userId);
        if (!hasRights(searchRights)) {
            return Optional.empty();
        }
        return Optional.of(new DefaultView("searchprocess", messageHelper.getMessage("Znajdz_proces"),
                "SearchForm.do", SEARCH_ORDER));
    }

    private Optional<DefaultView> getStatisticsDefaultView(String userId) {
        int statisticsRights = getRights(builder().system().workflow().processes().stats().build(), userId);
        if (!hasRights(statisticsRights)) {
            return Optional.empty();
        }
        return Optional.of(new DefaultView("stats", messageHelper.getMessage("Statystyki"),
                "StatsForm.do", STATISTICS_ORDER));
    }

    /**
     * Same lookup as in the archive provider: the SQLException is wrapped in ServiceException, so
     * a database failure stops the whole list.
     */
    private int getRights(String rightPath, String userId) {
        try {
            return Authorization.checkRight(rightPath, userId, false, false);
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * 0 and 1 count as granted; any other result hides the entry.
     */
    private boolean hasRights(int rights) {
        return rights == 1 || rights == 0;
    }
}
