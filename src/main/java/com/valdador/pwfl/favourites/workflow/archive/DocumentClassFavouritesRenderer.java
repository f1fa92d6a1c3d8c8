/*
 * Renders a favourite or a tile gadget for one archive document class, whose numeric id is stored
 * as the parameter. A visibility call must run first, because checkShouldRender loads the class
 * into the documentClass field. The name, icon, colour and action methods all read that field, so
 * calling them earlier dereferences null. The entry shows only when the lookup succeeds and the
 * current user may read the class; any exception on the way is logged and hides it. Tile gadget
 * methods reuse the favourite ones, except the actions, which take the new-window flag from the
 * tile DTO.
 */
package com.valdador.pwfl.favourites.workflow.archive;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.favourites.view.support.FavouritesRendererSupport;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import org.springframework.beans.factory.annotation.Autowired;

public class DocumentClassFavouritesRenderer extends FavouritesRendererSupport {

    @Autowired
    private DocumentClassService documentClassService;
    /**
     * Set only by checkShouldRender, and reused by the later render calls on the same instance.
     */
    private DocumentClass documentClass;

    @Override
    public String renderName() {
        // CUSTOM mode keeps the user's own name; any other mode shows the translated NAME field of
        // the loaded class.
        return getFavourite().getDisplayNameMode().equals(DisplayNameMode.CUSTOM) ? super.renderName() : documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME);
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
            // A parameter such as "42" loads class 42; a null or non-numeric parameter makes
            // Long.valueOf throw NumberFormatException, which lands in the catch below.
            documentClass = documentClassService.get(Long.valueOf(parameter));
            return documentClassService.hasRightsToReadDocumentClass(UserContext.current().getUser().getUserName(), documentClass);
        } catch (Exception e) {
            logger.error("Błąd podczas renderowania ulubionych z klasą dokumentów o id: " + parameter, e);
            return false;
        }
    }

    @Override
    public String renderType() {
        return getMessageSource().getMessage("fav.docclass.type");
    }

    @Override
    public String renderTileGadgetType() {
        return renderType();
    }

    @Override
    public String renderDescription() {
        // The rendered name, whether custom or translated, fills the description message's single
        // argument.
        return getMessageSource().getMessage("fav.docclass.desc", new String[]{renderName()});
    }

    @Override
    public String renderTileGadgetDescription() {
        return renderDescription();
    }

    @Override
    public String renderIcon() {
        return documentClass.getIconName().getCode();
    }

    @Override
    public String renderTileGadgetIcon() {
        return renderIcon();
    }

    @Override
    public String renderTileColor() {
        return documentClass.getIconColor().getCode();
    }

    @Override
    public String renderTileGadgetColor() {
        return renderTileColor();
    }

    @Override
    public String renderAction() {
        // The loaded class id goes into the query, for example docclassId=42 for class 42.
        return getAnchor(String.format("ShowIndexesForArchiveSearch.do?docclassId=%s", documentClass.getId()), getMessageSource().getMessage("Wejdz"), getFavourite().isNewWindow());
    }

    @Override
    public String renderTileGadgetAction() {
        return getAnchor(String.format("ShowIndexesForArchiveSearch.do?docclassId=%s", documentClass.getId()), getMessageSource().getMessage("Wejdz"), getTileDto().getNewWindow());
    }
}
