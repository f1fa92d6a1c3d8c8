/*
 * Builds the lookup container for an import. It loads every view, dashboard, report, document
 * class and link through the exporter and every user through UserFinder. The importer calls
 * fetchElements once before its loop, so each set and element is resolved against this one
 * snapshot rather than querying again per element.
 */
package com.valdador.pwfl.favourites.configurationTransfer;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.report.ReportsTableWrapper;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class FavouritesElementsProvider {

    private final ConfigurationExporterFavourites configurationExporterFavourites;
    private final UserFinder userFinder;

    /**
     * Each call queries everything again and returns a new container.
     */
    FavouritesElementsContainer fetchElements() {
        List<UserSearchViewTable> viewsInBase = configurationExporterFavourites.getAllViews();
        List<UserDashboard> dashboardsInBase = configurationExporterFavourites.getAllDashboards();
        List<ReportsTableWrapper> reportsInBase = configurationExporterFavourites.getAllReports();
        List<DocumentClass> docClassesInBase = configurationExporterFavourites.getAllDocClasses();
        List<Link> linksInBase = configurationExporterFavourites.getAllLinks();
        List<User> allUsersInBase = userFinder.getAll();
        return new FavouritesElementsContainer(viewsInBase, dashboardsInBase, reportsInBase, docClassesInBase, linksInBase,
            allUsersInBase);
    }
}
