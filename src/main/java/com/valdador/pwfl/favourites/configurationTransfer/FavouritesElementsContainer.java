/*
 * Carries the lists that favourite elements are resolved against during an import. It holds views,
 * dashboards, reports, document classes, links and users, all fetched together once per import.
 */
package com.valdador.pwfl.favourites.configurationTransfer;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.report.ReportsTableWrapper;

import java.util.List;

record FavouritesElementsContainer(
        List<UserSearchViewTable> views,
        List<UserDashboard> dashboards,
        List<ReportsTableWrapper> reports,
        List<DocumentClass> docClasses,
        List<Link> links,
        List<User> users
) {
}
