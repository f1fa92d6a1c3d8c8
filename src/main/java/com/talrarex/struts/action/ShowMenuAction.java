/*
 * Builds the menu lists a page needs and stores them as the request attributes "alMenuItems" and
 * "primaryMenuItems", so the work can run either as a Struts action or as a tiles controller. Each
 * list combines menu entries from the shared fragments manager, keeping only those whose condition
 * holds, converts them to MenuData and sorts the result. The user menu also starts from the user's
 * cached tabs.
 */
package com.talrarex.struts.action;

import com.talrarex.util.MenuData;
import com.talrarex.util.menuitem.MenuTabCache;
import com.valdador.org.apache.struts.tiles.ComponentContext;
import com.valdador.org.apache.struts.tiles.Controller;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.util.SpringContext;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.core.OrderComparator;

public class ShowMenuAction extends Action implements Controller {

    public static Logger log = Logger.getLogger(ShowMenuAction.class);
    public static final String SYSTEM_MENU_SECTION = "system.menu.top";
    public static final String SYSTEM_MENU_PRIMARY_SECTION = "system.menu.top.primary";
    public static final String SYSTEM_HEADER_RIGHT_SECTION = "system.header.right";
    /**
     * Looked up once, when the class is initialized, and shared by every request and thread.
     */
    private static WebFragmentsManager webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);

    /**
     * Returning null tells Struts there is no forward to follow, so the action only fills request
     * attributes.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        String username = (String) request.getSession().getAttribute("username");
        request.setAttribute("alMenuItems", ShowMenuAction.generateMenu(username));
        request.setAttribute("primaryMenuItems", generatePrimaryMenu());
        return null;
    }

    /**
     * Sets the same two attributes as execute so tiles pages get the same menus.
     */
    @Override
    public void perform(ComponentContext tileContext, jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response, ServletContext servletContext) throws ServletException, IOException {
        String username = (String) request.getSession().getAttribute("username");
        request.setAttribute("alMenuItems", ShowMenuAction.generateMenu(username));
        request.setAttribute("primaryMenuItems", generatePrimaryMenu());
    }

    /**
     * Unlike the user menu, this list does not depend on the user or the anonymous check.
     */
    public static List<MenuData> generatePrimaryMenu() {
        List<MenuEntry> menuEntries = webFragmentsManager.getMenuEntries(SYSTEM_MENU_PRIMARY_SECTION);
        return generateMenuData(new ArrayList<MenuData>(), menuEntries);
    }

    public static List<MenuData> generateMenu(String username) {
        ArrayList<MenuData> menuItems = new ArrayList<MenuData>();

        // The username must be present in the cache, because a null UserInfo would throw at the
        // isAnonymous call below.
        UserInfo userInfo = UserInfoCache.get().get(username);
        menuItems.addAll(MenuTabCache.get(username));

        List<MenuEntry> menuEntries = new ArrayList<MenuEntry>();

        if (!userInfo.isAnonymous()) // anonymous users get no fragment menu entries
        {
            menuEntries.addAll(webFragmentsManager.getMenuEntries(SYSTEM_MENU_SECTION));
            menuEntries.addAll(webFragmentsManager.getMenuEntries(SYSTEM_HEADER_RIGHT_SECTION));
        }

        return generateMenuData(menuItems, menuEntries);
    }

    /**
     * Fills and returns the same list it is given, after appending converted entries.
     */
    private static List<MenuData> generateMenuData(ArrayList<MenuData> menuItems, List<MenuEntry> menuEntries) {
        for (MenuEntry menuEntry : menuEntries) {
            if (menuEntry.meetsCondition()) {
                menuItems.add(new MenuData(null, menuEntry.getLinkPath(), menuEntry.getLabel(), menuEntry.getOrder(), menuEntry.getIconName()));
            }
        }
        // The sort is stable, so ties keep insertion order. For example, a cached tab and a
        // fragment entry that both have order 10 stay with the tab first.
        OrderComparator.sort(menuItems);
        return menuItems;
    }
}
