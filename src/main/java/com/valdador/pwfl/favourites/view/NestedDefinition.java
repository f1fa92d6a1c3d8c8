package com.valdador.pwfl.favourites.view;

import lombok.Getter;

/**
 * Definition shown in the tree below the definition of type parentType.
 */
@Getter
public class NestedDefinition extends Definition {

    private final String parentType;

    public NestedDefinition(String parentType, String type) {
        super(type, 0);
        this.parentType = parentType;
    }
}
