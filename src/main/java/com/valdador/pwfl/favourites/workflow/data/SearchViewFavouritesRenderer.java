/*
 * Renders a favourite or a tile gadget for a user's saved search view, whose numeric id is the
 * parameter. A visibility call must run first. It checks the user's rights to the view and, only
 * when they are granted, loads the ViewDto that the name, count, icon and colour methods read. The
 * count evaluates the view's size and shows either the total or an error badge that carries the
 * failure message. Both links open the advanced process search page for that view with a fresh
 * random search id.
 */
package com.valdador.pwfl.favourites.workflow.data;

import com.valdador.pwfl.favourites.support.UserHelper;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.favourites.view.support.FavouritesRendererSupport;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.view.service.viewRights.ViewRightsService;
import com.valdador.pwfl.workflow.view.ViewEvaluator;
import com.valdador.pwfl.workflow.view.ViewResult;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

public class SearchViewFavouritesRenderer extends FavouritesRendererSupport {

    @Autowired
    private UserHelper userHelper;

    /**
     * Filled by checkShouldRender only when the rights check passes; the later render calls read
     * it.
     */
    private ViewDto viewDto;

    @Autowired
    private ViewService viewService;

    @Autowired
    private ViewEvaluator viewEvaluator;

    @Autowired
    private ViewRightsService viewRightsService;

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
            // Rights are checked on the parsed id before the view is fetched, so a view is loaded
            // only for users allowed to see it.
            boolean shouldRender = viewRightsService.hasRightsToView(Long.valueOf(parameter));
            if (shouldRender) {
                viewDto = viewService.getUserSearchView(parameter);
            }
            return shouldRender;
        } catch (NumberFormatException e) {
            logger.error("Favorites set with id " + parameter + " does not exist", e);
            return false;
        } catch (NullPointerException | ViewDoesNotExistException e) {
            return false;
        }
    }

    @Override
    public String renderType() {
        return getMessageSource().getMessage("fav.myview.type");
    }

    @Override
    public String renderTileGadgetType() {
        return renderType();
    }

    @Override
    public String renderName() {
        // CUSTOM mode uses the user's name; otherwise the loaded view's translated NAME field is
        // shown.
        return getFavourite().getDisplayNameMode().equals(DisplayNameMode.CUSTOM) ? super.renderName() : viewService.getViewTranslation(viewDto.getId(), TranslatedFieldType.NAME);
    }

    @Override
    public String renderDescription() {
        return getMessageSource().getMessage("fav.myview.desc", new String[]{renderName()});
    }

    @Override
    public String renderTileGadgetDescription() {
        return renderDescription();
    }

    @Override
    public String renderCount() {
        // The size is evaluated by view id, and the returned ViewResult holds either a total or a
        // failure message.
        ViewResult results = viewEvaluator.evaluateSize(viewDto.getId());
        if (results.isFailure()) {
            // On failure, the message goes inside an HTML warning icon with a tooltip instead of a
            // number; on success, the total becomes a decimal string.
            String message = results.getFailureMessage().get();
            return "<div class='image-error'><div class='icon dvnt-icon-exclamation-triangle dvnt-orange-icon'></div><div class=\"dvnt-tooltip\" >"
                    + message
                    + "</div></div>";
        } else {
            return String.valueOf(results.getTotal());
        }
    }

    @Override
    public String renderTileGadgetCount() {
        return renderCount();
    }

    @Override
    public String renderIcon() {
        // Unlike the archive renderers, the icon and colour here are read as plain strings
        // straight from the view DTO.
        return viewDto.getIconName();
    }

    @Override
    public String renderTileGadgetIcon() {
        return renderIcon();
    }

    @Override
    public String renderTileColor() {
        return viewDto.getIconColor();
    }

    @Override
    public String renderTileGadgetColor() {
        return renderTileColor();
    }

    @Override
    public String renderAction() {
        // A new UUID on each render gives every rendered link its own searchId; the view id comes
        // straight from the parameter, not from the loaded view.
        String path = String.format("AdvanceProcessSearchView.do?viewId=%s&searchId=%s", getFavourite().getParameter(), UUID.randomUUID());
        return getAnchor(path, getMessageSource().getMessage("Wejdz"), getFavourite().isNewWindow());
    }

    @Override
    public String renderTileGadgetAction() {
        String path = String.format("AdvanceProcessSearchView.do?viewId=%s&searchId=%s", getTileDto().getParameter(), UUID.randomUUID());
        return getAnchor(path, getMessageSource().getMessage("Wejdz"), getTileDto().getNewWindow());
    }
}
