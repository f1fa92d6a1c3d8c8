/*
 * Four input field kinds, each with a fixed integer code from 0 to 3.
 */
package com.valdador.pwfl.distinction.domain;

import lombok.Getter;

@Getter
public enum FieldType {
    VIEW_LIST(0),
    CUSTOM_LIST(1),
    TEXT_FIELD(2),
    DATE_FIELD(3);

    private final int type;

    FieldType(int type) {
        this.type = type;
    }
}
