package com.valdador.pwfl.applications.appobject.enums;

public enum FormLabelLayout {

    TABLE,

    FLOATING;

    /** Resolve a possibly-null layout to its runtime default (TABLE). */
    public static FormLabelLayout resolve(FormLabelLayout layout) {
        // A null layout is treated as TABLE, so stored nulls and TABLE behave the same.
        return layout == null ? TABLE : layout;
    }
}
