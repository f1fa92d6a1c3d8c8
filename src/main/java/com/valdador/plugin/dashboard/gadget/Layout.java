package com.valdador.plugin.dashboard.gadget;

import jakarta.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Place of a gadget on the dashboard grid (24 columns): row, width, height in pixels, column, and
 * whether it is collapsed.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Layout {

    private int positionY;
    /**
     * Columns taken; half of the grid unless the gadget definition says otherwise.
     */
    private Integer width = 12;
    private Integer height = 220;
    private int positionX;
    private boolean collapsed;

}
