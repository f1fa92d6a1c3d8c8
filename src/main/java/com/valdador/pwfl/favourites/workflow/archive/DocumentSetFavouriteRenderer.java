/*
 * Renders a favourite or a tile gadget for one document set, stored as a Link whose numeric id is
 * the parameter. A visibility call must run first, because checkShouldRender loads the link into
 * the link field. The name, icon, colour and action methods then read that field. The entry shows
 * only when the lookup succeeds and the current user has rights to the link; any exception is
 * logged and hides it. The class overrides every method it inherits from the archive renderer.
 */
package com.valdador.pwfl.favourites.workflow.archive;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;

@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentSetFavouriteRenderer extends ArchiveFavouriteRenderer {

    private final LinkService linkService;
    private Link link;

    @Override
    public String renderName() {
        // In CUSTOM mode, super.renderName() passes through the archive renderer, whose SYSTEM
        // check fails, and reaches the support class's name.
        return getFavourite().getDisplayNameMode().equals(DisplayNameMode.CUSTOM) ? super.renderName() : linkService.getLinkTranslation(link.getId(), TranslatedFieldType.NAME);
    }

    @Override
    public boolean shouldRender() {
        return checkShouldRender(getFavourite().getParameter());
    }

    @Override
    public boolean shouldTileGadgetRender() {
        return checkShouldRender(getTileDto().getParameter());
    }

    private boolean checkShouldRender(String parameter) {
        try {
            // For a parameter of "7" this loads link 7; a null or non-numeric value throws
            // NumberFormatException, which is caught below like any lookup or rights failure.
            link = linkService.get(Long.valueOf(parameter));
            return linkService.hasRightsToLink(UserContext.current().getUser().getUserName(), link);
        } catch (Exception e) {
            logger.error("Błąd podczas renderowania ulubionych z zestawem dokumentów o id: " + parameter, e);
            return false;
        }
    }

    @Override
    public String renderType() {
        return getMessageSource().getMessage("fav.document.set.type");
    }

    @Override
    public String renderTileGadgetType() {
        return renderType();
    }

    @Override
    public String renderDescription() {
        // The rendered name, custom or translated, is the description message's only argument.
        return getMessageSource().getMessage("fav.document.set.desc", new String[]{renderName()});
    }

    @Override
    public String renderTileGadgetDescription() {
        return renderDescription();
    }

    @Override
    public String renderIcon() {
        return link.getIconName().getCode();
    }

    @Override
    public String renderTileGadgetIcon() {
        return renderIcon();
    }

    @Override
    public String renderTileColor() {
        return link.getIconColor().getCode();
    }

    @Override
    public String renderTileGadgetColor() {
        return renderTileColor();
    }

    @Override
    public String renderAction() {
        // The link id goes into the ShowIndexesForLinkSearch.do query, for example linkId=7 for
        // link 7.
        return getAnchor(String.format("ShowIndexesForLinkSearch.do?linkId=%s", link.getId()), getMessageSource().getMessage("Wejdz"), getFavourite().isNewWindow());
    }

    @Override
    public String renderTileGadgetAction() {
        return getAnchor(String.format("ShowIndexesForLinkSearch.do?linkId=%s", link.getId()), getMessageSource().getMessage("Wejdz"), getTileDto().getNewWindow());
    }
}
