/*
 * Renders the entry that opens the list of processes the user may start, at
 * ViewProcessesToStart.do. The entry shows when the user holds any partial create right under
 * processes. Its count is the number of process types for which the user holds the full create
 * right. No state is kept between calls, so the methods can run in any order.
 */
package com.valdador.pwfl.favourites.workflow;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.support.UserHelper;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.favourites.view.support.FavouritesRendererSupport;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import org.springframework.beans.factory.annotation.Autowired;

public class ProcessesFavouriteRenderer extends FavouritesRendererSupport {

    @Autowired
    private ProcessService processService;

    @Autowired
    private UserHelper userHelper;

    @Override
    public String renderName() {
        FavouriteElement element = getFavourite();
        // Only SYSTEM mode uses the fixed message; every other mode takes the base class's name.
        if (element.getDisplayNameMode() == DisplayNameMode.SYSTEM) {
            return getMessageSource().getMessage("fav.processes.name");
        }
        return super.renderName();
    }

    @Override
    public boolean shouldRender() {
        // A partial right is enough, so the entry shows even if the user may create only some
        // processes.
        return userHelper.hasPartialRight(RightTreeBuilder.builder()
                .system().workflow().processes().create()
                .build());
    }

    @Override
    public boolean shouldTileGadgetRender() {
        // The tile uses the same check and ignores the tile's own data.
        return shouldRender();
    }

    @Override
    public String renderType() {
        return getMessageSource().getMessage("fav.processes.type");
    }

    @Override
    public String renderTileGadgetType() { return renderType(); }

    @Override
    public String renderDescription() {
        return getMessageSource().getMessage("fav.processes.desc");
    }

    @Override
    public String renderTileGadgetDescription() { return renderDescription(); }


    @Override
    public String renderAction() {
        return getAnchor("ViewProcessesToStart.do",
            getMessageSource().getMessage("Wejdz"),
            getFavourite().isNewWindow());
    }

    @Override
    public String renderTileGadgetAction() {
        return getAnchor("ViewProcessesToStart.do",
            getMessageSource().getMessage("Wejdz"),
                getTileDto().getNewWindow());
    }

    /**
     * Runs one rights check per process type on each call. For example, if there are five types
     * and the user may create two of them, the result is "2"; with no types the result is "0".
     */
    @Override
    public String renderCount() {
        int count = 0;
        for (ProcessType type : processService.getAllProcessTypes(false)) {
            if (userHelper.hasRight(RightTreeBuilder.builder()
                    .system().workflow().processes().create()
                    .custom(type.getProcessDefId())
                    .build())) {
                ++count;
            }
        }
        return String.valueOf(count);
    }

    @Override
    public String renderTileGadgetCount() {
        // The tile count repeats the whole rights loop instead of reusing a stored result.
        return renderCount();
    }

    @Override
    public String renderIcon() {
        return DivanteIcon.GIT_PULL_REQUEST.getCode();
    }

    @Override
    public String renderTileGadgetIcon() { return renderIcon(); }

    @Override
    public String renderTileColor() {
        // Both colour methods return null rather than a colour code.
        return null;
    }

    @Override
    public String renderTileGadgetColor() {
        return null;
    }
}
