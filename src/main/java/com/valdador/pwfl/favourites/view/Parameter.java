package com.valdador.pwfl.favourites.view;

import com.valdador.pwfl.translation.LocalizedString;

import lombok.Getter;

/**
 * Parameter of a favourites element: its value, and for a parameter the user fills in, its name
 * and description. A non renderable parameter is fixed by the definition and not shown.
 */
@Getter
public class Parameter {

    private final LocalizedString name;

    private final LocalizedString description;

    private final String value;

    private final boolean renderable;

    public Parameter(String value) {
        this(null, null, value, true);
    }

    public Parameter(LocalizedString name, LocalizedString description) {
        this(name, description, null, true);
    }

    private Parameter(LocalizedString name, LocalizedString description, String value, boolean renderable) {
        this.name = name;
        this.description = description;
        this.value = value;
        this.renderable = renderable;
    }

    public static Parameter nonRenderable(String value) {
        return new Parameter(null, null, value, false);
    }

    /**
     * A copy of this parameter holding the given value.
     */
    public Parameter withValue(String value) {
        return new Parameter(name, description, value, renderable);
    }
}
