/*
 * Renders the fixed archive entry as a favourite or a tile gadget. The entry is visible only to
 * users who hold a partial right under the system archive branch. Its name, type, description,
 * icon and link come from fixed message keys and constants. Most tile gadget methods delegate to
 * their favourite counterparts; the action methods differ only in where they read the new-window
 * flag. The document classes, document set and links renderers extend this class and inherit its
 * icon, its null colours and, where they do not override it, its link.
 */
package com.valdador.pwfl.favourites.workflow.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.support.UserHelper;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.favourites.view.support.FavouritesRendererSupport;
import com.valdador.pwfl.web.ui.DivanteIcon;

import org.springframework.beans.factory.annotation.Autowired;

public class ArchiveFavouriteRenderer extends FavouritesRendererSupport {

    @Autowired
    private UserHelper userHelper;

    @Override
    public String renderName() {
        FavouriteElement favourite = getFavourite();
        // Only SYSTEM mode swaps in the fixed archive message; any other mode falls back to the
        // name the support class renders.
        if (favourite.getDisplayNameMode() == DisplayNameMode.SYSTEM) {
            return getMessageSource().getMessage("fav.archive.name");
        }
        return super.renderName();
    }

    @Override
    public boolean shouldRender() {
        return userHelper.hasPartialRight(RightTreeBuilder.builder().system().archive().build());
    }

    @Override
    public boolean shouldTileGadgetRender() {
        return shouldRender();
    }

    @Override
    public String renderType() {
        return getMessageSource().getMessage("fav.archive.type");
    }

    @Override
    public String renderTileGadgetType() {
        return renderType();
    }

    @Override
    public String renderDescription() {
        return getMessageSource().getMessage("fav.archive.desc");
    }

    @Override
    public String renderTileGadgetDescription() {
        return renderDescription();
    }

    @Override
    public String renderIcon() {
        return DivanteIcon.DOCUMENT2.getCode();
    }

    @Override
    public String renderTileGadgetIcon() {
        return renderIcon();
    }

    /**
     * Returns no colour code; subclasses that do not override this method inherit the null.
     */
    @Override
    public String renderTileColor() {
        return null;
    }

    @Override
    public String renderTileGadgetColor() {
        return null;
    }

    @Override
    public String renderAction() {
        // Both the favourite and the tile gadget link point at the same archive views page; only
        // the source of the new-window flag differs.
        return getAnchor("ShowArchiveViews.do", getMessageSource().getMessage("Wejdz"), getFavourite().isNewWindow());
    }

    @Override
    public String renderTileGadgetAction() {
        return getAnchor("ShowArchiveViews.do", getMessageSource().getMessage("Wejdz"), getTileDto().getNewWindow());
    }
}
