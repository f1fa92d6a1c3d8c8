/*
 * Enumerates display-name modes, each holding a mutable string value that starts equal to its
 * constant name.
 */
package com.valdador.pwfl.favourites.support.model;

public enum DisplayNameMode {

    LEGACY("LEGACY"),
    CUSTOM("CUSTOM"),
    SYSTEM("SYSTEM");

    private String value;

    DisplayNameMode(String displayNameMode) {
        this.value = displayNameMode;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
