/*
 * Renders a favourite or tile gadget that links to one user dashboard. Each should-render method
 * splits its parameter into a dashboard id and a system flag, resolves the dashboard through the
 * system or regular service, checks access, and on success caches a mapped DashboardDto in a
 * field. renderName, renderTileColor and getPath all read that cached DTO, so a successful
 * should-render call must come before them. Any exception during resolution is logged and the
 * entry is hidden.
 */
package com.valdador.pwfl.favourites.workflow;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.web.support.dto.DashboardDto;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.support.DashboardMapper;
import com.valdador.pwfl.favourites.support.UserHelper;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.favourites.view.support.FavouritesRendererSupport;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public class DashboardFavouritesRenderer extends FavouritesRendererSupport {

    /**
     * Assigned only when the access check passes; otherwise it keeps its previous value, which is
     * null on a fresh instance.
     */
    private DashboardDto dashboard;

    @Autowired
    private DashboardService dashboardService;

    @Autowired
    private SystemDashboardService systemDashboardService;

    @Autowired
    private DashboardMapper dashboardMapper;

    @Autowired
    private UserHelper userHelper;

    @Override
    public boolean shouldRender() {
        return checkShouldRender(getFavourite().getParameter());
    }

    @Override
    public boolean shouldTileGadgetRender() {
        return checkShouldRender(getTileDto().getParameter());
    }

    /**
     * Expects "id;flag". For example, "42;false" becomes ["42","false"] and loads regular
     * dashboard 42. The limit -1 keeps a trailing empty field, so "42;" yields ["42",""] and
     * parseBoolean("") is false. A parameter without ';' makes parameters[1] throw, and the catch
     * below turns that into false.
     */
    private boolean checkShouldRender(String parameter) {
        try {
            User user = userHelper.getUser();
            String[] parameters = parameter.split(";", -1);
            String dashboardId = parameters[0];
            boolean isSystemDashboard = Boolean.parseBoolean(parameters[1]);
            // System dashboards are looked up by their string id for this user, with an empty
            // Optional mapped to null. Regular dashboards need a numeric id, and Long.valueOf
            // throws NumberFormatException for anything else, which is caught below.
            Dashboard dashboardEntity = isSystemDashboard
                    ? systemDashboardService.findSystemDashboardForUser(dashboardId, user).orElse(null)
                    : dashboardService.getDashboard(Long.valueOf(dashboardId));
            if (dashboardEntity == null) {
                return false;
            }
            // Access is checked through dashboardService for both kinds of dashboard.
            boolean shouldRender = dashboardService.hasUserAccessToDashboard(user, dashboardEntity);
            if (shouldRender) {
                this.dashboard = dashboardMapper.fromDashboard(dashboardEntity);
            }
            return shouldRender;
        } catch (Exception e){
            log.error("Error on checking if favourite should render", e);
            return false;
        }
    }

    @Override
    public String renderType() {
        return getMessageSource().getMessage("fav.dashboard.type");
    }

    @Override
    public String renderTileGadgetType ( ){ return renderType(); }

    @Override
    public String renderName() {
        if (getFavourite().getDisplayNameMode() == DisplayNameMode.CUSTOM) {
            return super.renderName();
        }
        // Requires the cached DTO, which only a successful should-render call sets.
        return dashboard.getTranslatedName();
    }

    @Override
    public String renderDescription() {
        // Embeds renderName, so a custom display name also appears inside the description.
        return getMessageSource().getMessage("fav.dashboard.desc", new String[]{ renderName() });
    }

    @Override
    public String renderTileGadgetDescription() { return renderDescription(); }

    @Override
    public String renderCount() {
        return "";
    }

    @Override
    public String renderTileGadgetCount() { return renderCount(); }

    @Override
    public String renderIcon() {
        return DivanteIcon.DASHBOARD.getCode();
    }

    @Override
    public String renderTileGadgetIcon() { return renderIcon(); }

    @Override
    public String renderTileColor() {
        // Uses the dashboard's own colour when one is set and falls back to blue otherwise.
        return dashboard.getColor() != null ? dashboard.getColor().getCode() : DivanteColor.BLUE.getCode();
    }

    @Override
    public String renderTileGadgetColor() { return renderTileColor(); }

    @Override
    public String renderAction() {
        // Both action variants link to the same cached dashboard id and differ only in where the
        // new-window flag comes from.
        return getAnchor(getPath(),
            getMessageSource().getMessage("Wejdz"),
            getFavourite().isNewWindow());
    }

    @Override
    public String renderTileGadgetAction() {
        return getAnchor(getPath(),
            getMessageSource().getMessage("Wejdz"),
                getTileDto().getNewWindow());
    }

    private String getPath(){
        // Builds the link from the DTO's id rather than the raw parameter, so the ";flag" part
        // never reaches the URL.
        return Sneaky.throwing(() -> String.format("UserDashboard.do?id=%s",
            URLEncoder.encode(dashboard.getId(), StandardCharsets.UTF_8.name())));
    }

}
