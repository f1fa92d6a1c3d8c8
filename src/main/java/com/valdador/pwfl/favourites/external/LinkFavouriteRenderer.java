/*
 * Renders a link favourite as an HTML anchor, either as a favourite entry or as a tile gadget.
 * Both forms always render, share the globe icon and have no tile colour. The two action methods
 * differ only in where they read the URL and the new-window flag: the favourite element or the
 * TileDto. Both then pass through one helper that builds the anchor.
 */
package com.valdador.pwfl.favourites.external;

import com.valdador.pwfl.favourites.support.UserHelper;
import com.valdador.pwfl.favourites.view.support.FavouritesRendererSupport;
import com.valdador.pwfl.favourites.view.support.TileDto;
import com.valdador.pwfl.web.ui.DivanteIcon;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class LinkFavouriteRenderer extends FavouritesRendererSupport {

    @Autowired
    private UserHelper userHelper;

    @Override
    public boolean shouldRender() {
        return true;
    }

    @Override
    public boolean shouldTileGadgetRender() {
        return true;
    }

    @Override
    public String renderType() {
        return getMessageSource().getMessage("fav.link.type");
    }

    @Override
    public String renderTileGadgetType() {
        return renderType();
    }

    @Override
    public String renderDescription() {
        return getMessageSource().getMessage("fav.link.desc");
    }

    @Override
    public String renderTileGadgetDescription() {
        return renderDescription();
    }

    @Override
    public String renderIcon() {
        return DivanteIcon.GLOBE.getCode();
    }

    @Override
    public String renderTileGadgetIcon() {
        return renderIcon();
    }

    @Override
    public String renderTileColor() {
        // Returns null, meaning this renderer sets no tile colour.
        return null;
    }

    @Override
    public String renderTileGadgetColor() {
        return null;
    }

    @Override
    public String renderAction() {
        String url = getFavourite().getParameter();
        return renderActionContent(url, renderName(), getFavourite().isNewWindow());
    }

    @Override
    public String renderTileGadgetAction() {
        TileDto tileDto = getTileDto();
        String url = tileDto.getParameter();
        Boolean newWindow = tileDto.getNewWindow();
        return renderActionContent(url, renderTileGadgetName(), newWindow);
    }

    /**
     * For example, "/reports?u={loggedUser}" for user "jdoe" becomes "/reports?u=jdoe". Because it
     * does not start with "http", it is then passed through getContextPath. A blank URL skips both
     * steps.
     */
    private String renderActionContent(String url, String renderedName, Boolean newWindow) {
        if (StringUtils.isNotBlank(url)) {
            url = url.replace("{loggedUser}", userHelper.getUser().getUserName());

            if (!url.startsWith("http")) {
                url = getContextPath(url);
            }
        }
        // The URL is HTML-escaped only after substitution, so a user name containing quotes or
        // angle brackets cannot break out of the href attribute.
        url = StringEscapeUtils.escapeHtml4(url);
        return newWindow ? "<a href=\"" + url + "\" target=\"_blank\">" + renderedName + "</a>" :
                "<a href=\"" + url + "\">" + renderedName + "</a>";
    }
}
