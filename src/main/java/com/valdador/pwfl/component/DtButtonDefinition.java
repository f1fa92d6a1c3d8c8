package com.valdador.pwfl.component;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A button a component adds to the toolbar of a data table on the form.
 */
@Getter
@AllArgsConstructor
public class DtButtonDefinition {

    private final String id;
    private final String name;
    private final String icon;
    private final String tooltip;
    private final boolean disabled;

}
