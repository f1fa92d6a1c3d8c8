/*
 * Position, size and collapsed state of a dashboard gadget, held as a plain bean that, unlike the
 * other nodes here, does not extend ConfigurationDtoConfigObject.
 */
package com.valdador.pwfl.configuration.dto.dashboards.gadgets;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: gadget layout.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoGadgetLayout {

    private Integer positionY;
    private Integer width;
    private Integer height;
    private Integer positionX;
    private boolean collapsed;

    /**
     * Arguments run Y, width, height, X, so positionX comes fourth, not first.
     */
    public ConfigurationDtoGadgetLayout(Integer positionY, Integer width, Integer height, Integer positionX, boolean collapsed) {
        this.positionY = positionY;
        this.width = width;
        this.height = height;
        this.positionX = positionX;
        this.collapsed = collapsed;
    }
}
