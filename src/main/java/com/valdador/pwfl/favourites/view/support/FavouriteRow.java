package com.valdador.pwfl.favourites.view.support;

import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Class that represents one favourite row.
 * Rendering row values is handled by {@link FavouritesRenderer}
 */
@Getter
@Setter
@NoArgsConstructor
public class FavouriteRow {

    private static final Logger logger = LoggerFactory.getLogger(FavouriteRow.class);

    private String name;

    private String type;

    private String description;

    private String count;

    private String icon;

    private String tileColor;

    private String action;

    private FavouriteElement favourite;

    /**
     * Creates favourite row and executes renderer to set values.
     *
     * @param favourite Favourite element for which row should be created.
     * @param renderer  Class that is responsible for rendering row values.
     */
    public FavouriteRow(FavouriteElement favourite, FavouritesRenderer renderer) {
        // Both arguments are checked before executeRenderer runs, because rendering dereferences
        // the favourite and the renderer.
        Assert.notNull(favourite, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(renderer, "[Assertion failed] - this argument is required; it must not be null");
        this.favourite = favourite;
        executeRenderer(renderer);
    }

    /**
     * Creates favourite row and executes renderer to set values.
     *
     * @param favourite Favourite element for which row should be created.
     * @param renderer  Class that is responsible for rendering row values.
     * @param tileColor Tile color overriding the rendered one.
     * @param icon      Icon overriding the rendered one.
     */
    public FavouriteRow(FavouriteElement favourite, FavouritesRenderer renderer,
                        DivanteColor tileColor, DivanteIcon icon) {
        // Rendering runs first, so the non-null overrides below replace the rendered or default
        // icon and color.
        this(favourite, renderer);
        if (Objects.nonNull(tileColor)) {
            this.tileColor = tileColor.getCode();
        }
        if (Objects.nonNull(icon)) {
            this.icon = icon.getCode();
        }
    }

    private void executeRenderer(FavouritesRenderer renderer) {
        logger.debug("Rendering favourite row: {}", favourite.getName());
        name = renderer.renderName();
        type = renderer.renderType();
        description = renderer.renderDescription();
        // The counter is rendered only for counted favourites, so renderCount is never called
        // otherwise and count stays null.
        count = favourite.isCounted() ? renderer.renderCount() : null;
        // The renderer is called twice when its icon is non-null, so it should return the same
        // value on both calls; null falls back to the star icon.
        icon = Objects.isNull(renderer.renderIcon()) ? DivanteIcon.STAR.getCode() : renderer.renderIcon();
        // A null color falls back to blue; as with the icon, the renderer is queried twice.
        tileColor = Objects.isNull(renderer.renderTileColor()) ? DivanteColor.BLUE.getCode() : renderer.renderTileColor();
        action = renderer.renderAction();
    }

}
