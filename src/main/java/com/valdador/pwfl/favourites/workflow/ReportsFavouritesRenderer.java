/*
 * Renders the entry that opens the report list at ShowReports.do and shows how many distinct
 * reports the current user can see. The count merges the user's "private" and "public" report
 * lists and removes duplicate ids. The entry shows when that count is above zero or the user holds
 * a partial reports right. Nothing is cached, so every count or should-render call queries the
 * report service again.
 */
package com.valdador.pwfl.favourites.workflow;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.support.UserHelper;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.favourites.view.support.FavouritesRendererSupport;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.report.ReportsTableWrapper;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class ReportsFavouritesRenderer extends FavouritesRendererSupport {

    @Autowired
    private UserHelper userHelper;

    @Autowired
    private ReportService reportService;

    @Override
    public String renderName() {
        FavouriteElement element = getFavourite();
        // Only SYSTEM mode uses the fixed message; other modes take the base class's name.
        if (element.getDisplayNameMode() == DisplayNameMode.SYSTEM) {
            return getMessageSource().getMessage("fav.reports.name");
        }
        return super.renderName();
    }

    @Override
    public String renderCount() {
        // Queries both report lists again on every call.
        return String.valueOf(getUserReportsCount());
    }

    /**
     * For example, private ids [1,2] and public ids [2,3] merge into [1,2,2,3], and the filter
     * keeps 1, 2 and 3, giving 3.
     */
    private int getUserReportsCount() {
        String user = userHelper.getUser().getUserName();
        List<ReportsTableWrapper> reports = this.reportService.getReports(user, "private");
        // The public reports are appended into the list returned for "private", so that list must
        // accept additions.
        reports.addAll(this.reportService.getReports(user, "public"));
        Set<Long> uniqueIds = new HashSet<Long>();
        // HashSet.add returns false for an id already seen, so the filter keeps only the first
        // report with each id.
        List<ReportsTableWrapper> filteredList = reports.stream().filter(report -> uniqueIds.add(report.getId()))
                .collect(Collectors.toList());
        return filteredList.size();
    }

    @Override
    public String renderTileGadgetCount() {
        return renderCount();
    }

    @Override
    public boolean shouldRender() {
        // The count is computed first. Because || short-circuits, the rights check runs only when
        // the user sees no reports.
        return (getUserReportsCount() > 0) || userHelper.hasPartialRight(
            RightTreeBuilder.builder().system().reports().build()
        );
    }

    @Override
    public boolean shouldTileGadgetRender() {
        // The tile uses the same check and ignores the tile's own data.
        return shouldRender();
    }

    @Override
    public String renderType() {
        return getMessageSource().getMessage("fav.reports.type");
    }

    @Override
    public String renderTileGadgetType() {
        return renderType();
    }

    @Override
    public String renderDescription() {
        return getMessageSource().getMessage("fav.reports.desc");
    }

    @Override
    public String renderTileGadgetDescription() {
        return renderDescription();
    }

    @Override
    public String renderIcon() {
        return DivanteIcon.REPORT.getCode();
    }

    @Override
    public String renderTileGadgetIcon() { return renderIcon(); }

    @Override
    public String renderTileColor() {
        // Both colour methods return null rather than a colour code.
        return null;
    }

    @Override
    public String renderTileGadgetColor() {
        return null;
    }

    @Override
    public String renderAction() {
        return getAnchor(
                "ShowReports.do",
                getMessageSource().getMessage("Wejdz"),
                getFavourite().isNewWindow());
    }

    @Override
    public String renderTileGadgetAction() {
        return getAnchor(
            "ShowReports.do",
            getMessageSource().getMessage("Wejdz"),
            getTileDto().getNewWindow());
    }
}
