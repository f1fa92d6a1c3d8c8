/*
 * Produces the favourites part of a configuration export. It loads every favourites set together
 * with all views, dashboards, reports, document classes and links. Each set is then turned into a
 * DTO by ConfigurationDtoSetConverter against those same lists. The result is ordered
 * case-insensitively by each set's display value.
 */
package com.valdador.pwfl.favourites.configurationTransfer;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoSet;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.favourites.FavouritesService;
import com.valdador.pwfl.favourites.FavouritesSet;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.report.ReportsTableWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ConfigurationExporterFavourites {

    @Autowired
    private FavouritesService favouritesService;
    @Autowired
    private ReportService reportService;
    @Autowired
    private DashboardService dashboardService;
    @Autowired
    private DocumentClassService documentClassService;
    @Autowired
    private LinkService linkService;
    @Autowired
    private ConfigurationDtoSetConverter configurationDtoSetConverter;

    /**
     * Each call reloads everything from the services and the database.
     */
    public List<ConfigurationDtoSet> exportConfig() {
        return getAllSets();
    }

    private List<ConfigurationDtoSet> getAllSets() {
        List<ConfigurationDtoSet> sets = new LinkedList<>();
        List<FavouritesSet> setsInBase = favouritesService.getAll();
        // The referenced objects are loaded once, before the loop, and every set's conversion
        // shares them instead of querying per element.
        List<UserSearchViewTable> viewsInBase = getAllViews();
        List<UserDashboard> dashboardsInBase = getAllDashboards();
        List<ReportsTableWrapper> reportsInBase = getAllReports();
        List<DocumentClass> docClassesInBase = getAllDocClasses();
        List<Link> linksInBase = getAllLinks();

        for (FavouritesSet set : setsInBase) {
            // Every set yields a DTO, including sets whose elements were all dropped.
            sets.add(configurationDtoSetConverter.convertToDto(set, viewsInBase, dashboardsInBase, reportsInBase, docClassesInBase, linksInBase));
        }
        // Only the set names are logged, at trace level.
        log.trace("[CONFIG TRANSFER] Favourites sets {} loaded", sets.stream().map(ConfigurationDtoSet::getName).collect(Collectors.toList()));

        // Sorting uses the "name ( user ) " display value, so sets with the same name are ordered
        // by owner. Values that differ only in case compare as equal and keep their load order,
        // because the sort on this ordered stream is stable.
        return sets.stream()
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue(), String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    public List<UserSearchViewTable> getAllViews() {
        // Views are read with a Hibernate criteria over the whole UserSearchViewTable mapping,
        // inside a transaction from TransactionWrapper. The untyped list is cast unchecked to the
        // element type.
        return (List<UserSearchViewTable>) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) (Session session) -> {
            DetachedCriteria dc = DetachedCriteria.forClass(UserSearchViewTable.class);
            return dc.getExecutableCriteria(session).list();
        });
    }

    public List<ReportsTableWrapper> getAllReports() {
        return reportService.getAll();
    }

    public List<UserDashboard> getAllDashboards() {
        return dashboardService.getAll();
    }

    public List<DocumentClass> getAllDocClasses() {
        return documentClassService.getAll();
    }

    public List<Link> getAllLinks() {
        return linkService.getAll();
    }

}
