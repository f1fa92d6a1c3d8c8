package com.valdador.pwfl.favourites.view;

import lombok.Getter;
import lombok.Setter;

import org.springframework.core.Ordered;

/**
 * Definition of a favourites element type a handler offers: its type, order among its siblings,
 * texts shown to the user and the parameter the element takes. An unsupported definition is only
 * a folder in the tree.
 */
@Getter
@Setter
public class Definition implements Ordered {

    private final String type;

    private int order;

    private String name;

    private String displayName;

    private String description;

    private String typeDescription;

    private boolean countable;

    private boolean supported = true;

    private Parameter parameter;

    public Definition(String type, int order) {
        this.type = type;
        this.order = order;
    }
}
