/*
 * Renders a favourite or tile gadget for one saved report, linking to CreateSavedReport.do. Each
 * should-render method checks the current user's rights to the report id in its parameter and,
 * when allowed, loads and caches the report. The name, the description and both actions read the
 * cached report, so they depend on a successful should-render call. Any failure during the check
 * is logged and hides the entry.
 */
package com.valdador.pwfl.favourites.workflow;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.favourites.view.support.FavouritesRendererSupport;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.report.ReportsTableWrapper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.web.ui.DivanteIcon;

import org.springframework.beans.factory.annotation.Autowired;

public class ReportFavouritesRenderer extends FavouritesRendererSupport {

    @Autowired
    private ReportService reportService;

    /**
     * Assigned only when the rights check passes; on a fresh instance it stays null otherwise.
     */
    private ReportsTableWrapper report;

    @Override
    public String renderName() {
        // A CUSTOM mode keeps the stored name; every other mode asks the report service for the
        // NAME translation of the cached report's id.
        return getFavourite().getDisplayNameMode().equals(DisplayNameMode.CUSTOM) ?
            super.renderName() :
            reportService.getReportTranslation(report.getId(), TranslatedFieldType.NAME);
    }

    @Override
    public boolean shouldRender() {
        return checkShouldRender(getFavourite().getParameter());
    }

    @Override
    public boolean shouldTileGadgetRender() {
        return checkShouldRender(getTileDto().getParameter());
    }

    /**
     * Takes the user from UserContext.current() rather than a helper. Exceptions from the user
     * lookup, the rights check or the load all end in a logged error and false.
     */
    private boolean checkShouldRender(String reportId) {
        try {
            boolean shouldRender = reportService.hasRightsToReport(UserContext.current().getUser().getUserName(), reportId);
            if (shouldRender) {
                this.report = reportService.getReport(reportId);
            }
            return shouldRender;
        } catch (Exception e) {
            logger.error("Błąd podczas renderowania ulubionych z raportem o id: " + reportId, e);
            return false;
        }
    }

    @Override
    public String renderType() {
        return getMessageSource().getMessage("fav.report.type");
    }

    @Override
    public String renderTileGadgetType() {
        return renderType();
    }

    @Override
    public String renderDescription() {
        // Embeds renderName, so the description reflects a custom name as well.
        return getMessageSource().getMessage("fav.report.desc", new String[]{ renderName() });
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
    public String renderTileGadgetIcon() {
        return renderIcon();
    }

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
        // The link uses the cached report's id rather than the parameter. For example, a report
        // with id 15 gives "CreateSavedReport.do?reportId=15".
        return getAnchor(
                String.format("CreateSavedReport.do?reportId=%s", report.getId()),
                getMessageSource().getMessage("Wejdz"),
                getFavourite().isNewWindow());
    }

    @Override
    public String renderTileGadgetAction() {
        return getAnchor(
                String.format("CreateSavedReport.do?reportId=%s", report.getId()),
                getMessageSource().getMessage("Wejdz"),
                getTileDto().getNewWindow());
    }

}
