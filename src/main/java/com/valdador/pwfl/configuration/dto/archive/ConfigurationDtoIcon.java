/*
 * Carries an icon colour and an icon name as plain strings, and extends no base class.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: icon.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoIcon {

    private String color;
    private String name;

    public ConfigurationDtoIcon(String color, String name) {
        this.color = color;
        this.name = name;
    }

    /**
     * Each argument is reduced to its code separately. A null colour with a set icon therefore
     * yields a null colour and the icon's code.
     */
    public ConfigurationDtoIcon(DivanteColor color, DivanteIcon name) {
        this(color != null ? color.getCode() : null, name != null ? name.getCode() : null);
    }
}
