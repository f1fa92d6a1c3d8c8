/*
 * Renders a calendar favourite or dashboard tile gadget whose link opens the calendar page on a
 * stored tab. Either should-render method parses its parameter into a CalendarTab and then checks
 * the user's partial calendar right, and renderDescription later reads that parsed tab. The tab is
 * parsed only once per instance, so whichever should-render call runs first fixes it. The action
 * links are built from the raw parameter instead, and most tile-gadget methods simply delegate to
 * their favourite counterparts.
 */
package com.valdador.pwfl.favourites.workflow;

import com.talrarex.database.authorization.RightTreeBuilder;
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
public class CalendarFavouritesRenderer extends FavouritesRendererSupport {

    @Autowired
    private UserHelper userHelper;

    /**
     * Assigned by the first initCalendarTab call and never reset afterwards; while it is still
     * null, renderDescription falls into its non-CALENDARS branch.
     */
    private CalendarTab calendarTab;

    public enum CalendarTab {
        CALENDARS, RESOURCES_CALENDAR;
    }

    @Override
    public boolean shouldRender() {
        initCalendarTab(getFavourite().getParameter());
        return checkShouldRender();
    }

    @Override
    public boolean shouldTileGadgetRender() {
        initCalendarTab(getTileDto().getParameter());
        return checkShouldRender();
    }

    /**
     * The result depends only on the user's rights under the calendar node, never on which tab is
     * stored, so both variants share it.
     */
    private boolean checkShouldRender() {
        return userHelper.hasPartialRight(RightTreeBuilder.builder()
            .system().workflow().calendar()
            .build());
    }

    /**
     * Returns early once a tab is set, so later parameters are ignored. Enum.valueOf needs an
     * exact constant name such as "CALENDARS": any other text throws IllegalArgumentException, and
     * null throws NullPointerException.
     */
    private void initCalendarTab(final String tabParam) {
        if (calendarTab != null) {
            return;
        }
        this.calendarTab = CalendarTab.valueOf(tabParam);
    }

    @Override
    public String renderType() {
        return getMessageSource().getMessage("fav.calendar.type");
    }

    @Override
    public String renderTileGadgetType() {
        return renderType();
    }

    @Override
    public String renderName() {
        // A CUSTOM display name comes from the base class; every other mode shows the same fixed
        // calendar message.
        if (getFavourite().getDisplayNameMode() == DisplayNameMode.CUSTOM) {
            return super.renderName();
        }
        return getMessageSource().getMessage("fav.calendar.name");
    }

    @Override
    public String renderDescription() {
        // Any value other than CALENDARS, including null, selects the resource-calendar key.
        String translationKey = calendarTab == CalendarTab.CALENDARS ? "fav.calendar.calendars.name" : "fav.calendar.resource_calendar.name";
        String tabName = getMessageSource().getMessage(translationKey);
        // The translated tab name is passed as the single argument of the description template.
        return getMessageSource().getMessage("fav.calendar.tab.desc", new String[]{tabName});
    }

    @Override
    public String renderTileGadgetDescription() {
        return renderDescription();
    }

    @Override
    public String renderCount() {
        // Calendar entries show no counter, so both count methods return an empty string.
        return "";
    }

    @Override
    public String renderTileGadgetCount() {
        return renderCount();
    }

    @Override
    public String renderIcon() {
        return DivanteIcon.CALENDAR.getCode();
    }

    @Override
    public String renderTileGadgetIcon() {
        return renderIcon();
    }

    @Override
    public String renderTileColor() {
        return DivanteColor.BLUE.getCode();
    }

    @Override
    public String renderTileGadgetColor() {
        return renderTileColor();
    }

    @Override
    public String renderAction() {
        // Uses the favourite's raw parameter, not calendarTab, so the link follows the stored
        // parameter even if an earlier call fixed a different tab.
        return getAnchor(getPath(getFavourite().getParameter()),
                getMessageSource().getMessage("Wejdz"),
                getFavourite().isNewWindow());
    }

    @Override
    public String renderTileGadgetAction() {
        // Same link as renderAction, but built from the tile's parameter and the tile's new-window
        // flag.
        return getAnchor(getPath(getTileDto().getParameter()),
                getMessageSource().getMessage("Wejdz"),
                getTileDto().getNewWindow());
    }

    private String getPath(String tabParam) {
        // URLEncoder.encode(String, String) declares a checked UnsupportedEncodingException, which
        // is why the call goes through Sneaky.throwing. For example, "RESOURCES_CALENDAR" encodes
        // unchanged, giving "Calendar.do?tab=RESOURCES_CALENDAR".
        return Sneaky.throwing(() -> String.format("Calendar.do?tab=%s",
            URLEncoder.encode(tabParam, StandardCharsets.UTF_8.name())));
    }
}
