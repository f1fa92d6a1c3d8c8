/*
 * Renders the document links entry of the archive, visible to users who hold a partial right on
 * the system archive links branch. Its link opens the archive views page on the DOCUMENT_LINKS
 * tab. The icon and null colours are inherited from the archive renderer.
 */
package com.valdador.pwfl.favourites.workflow.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.support.UserHelper;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;

import org.springframework.beans.factory.annotation.Autowired;

public class LinksFavouriteRenderer extends ArchiveFavouriteRenderer {

    @Autowired
    private UserHelper userHelper;

    @Override
    public String renderName() {
        FavouriteElement favourite = getFavourite();
        // In any mode other than SYSTEM, super.renderName() reaches the archive renderer, whose
        // own SYSTEM check also fails, so the support class renders the name.
        if (favourite.getDisplayNameMode() == DisplayNameMode.SYSTEM) {
            return getMessageSource().getMessage("fav.links.name");
        }
        return super.renderName();
    }

    @Override
    public boolean shouldRender() {
        // The right path ends in the links branch, narrower than the archive right the parent
        // checks.
        return userHelper.hasPartialRight(RightTreeBuilder.builder().system().archive().links().build());
    }

    @Override
    public boolean shouldTileGadgetRender() {
        return shouldRender();
    }

    @Override
    public String renderType() {
        return getMessageSource().getMessage("fav.links.type");
    }

    @Override
    public String renderTileGadgetType() {
        return renderType();
    }

    @Override
    public String renderDescription() {
        return getMessageSource().getMessage("fav.links.desc");
    }

    @Override
    public String renderTileGadgetDescription() {
        return renderDescription();
    }

    @Override
    public String renderAction() {
        // The tab query parameter sends the user straight to the links tab of the archive views
        // page.
        return getAnchor("ShowArchiveViews.do?tab=DOCUMENT_LINKS", getMessageSource().getMessage("Wejdz"), getFavourite().isNewWindow());
    }

    @Override
    public String renderTileGadgetAction() {
        return getAnchor("ShowArchiveViews.do?tab=DOCUMENT_LINKS", getMessageSource().getMessage("Wejdz"), getTileDto().getNewWindow());
    }
}
