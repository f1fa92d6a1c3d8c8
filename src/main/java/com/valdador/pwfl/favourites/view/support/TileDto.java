/*
 * Carries the settings and rendered values of one tile gadget. It is filled by Lombok's builder or
 * setters, and executeTileRenderer then overwrites the name, type, count, icon, color and action
 * fields with the renderer's tile-gadget output.
 */
package com.valdador.pwfl.favourites.view.support;

import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TileDto {

    private static final Logger logger = LoggerFactory.getLogger(TileDto.class);

    private String name;

    private String type;

    private Boolean counted;

    private Boolean newWindow;

    private String count;

    private String icon;

    private String tileColor;

    private String action;

    private String parameter;

    private FavouritesRenderer renderer;

    private boolean hasCustomName;

    private String theme;

    private Boolean hideOnError;

    private String gadgetId;

    private boolean system;

    private boolean hasInputVariables;

    /**
     * Executes renderer to set values.
     *
     * @param renderer Class that is responsible for rendering tile values.
     */
    public void executeTileRenderer(FavouritesRenderer renderer) {
        // Logs the name before it is replaced by the rendered one.
        logger.debug("Rendering tile content: {}", getName());
        name = renderer.renderTileGadgetName();
        type = renderer.renderTileGadgetType();
        // Only Boolean.TRUE asks the renderer for a count; null or false leaves count null.
        count = Boolean.TRUE.equals(counted) ? renderer.renderTileGadgetCount() : null;
        // A null icon from the renderer falls back to the star icon; when it is non-null the
        // renderer is asked twice and the second result is stored.
        icon = Objects.isNull(renderer.renderTileGadgetIcon()) ? DivanteIcon.STAR.getCode() : renderer.renderTileGadgetIcon();
        tileColor = Objects.isNull(renderer.renderTileGadgetColor()) ? DivanteColor.BLUE.getCode() : renderer.renderTileGadgetColor();
        action = renderer.renderTileGadgetAction();
    }

}
