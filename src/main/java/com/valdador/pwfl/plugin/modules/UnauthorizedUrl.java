/*
 * Holds one URL string, given at package-private construction and read through a generated getter.
 */
package com.valdador.pwfl.plugin.modules;

import lombok.Getter;

public class UnauthorizedUrl {

    @Getter
    private String unauthorizedUrl;

    UnauthorizedUrl(String unauthorizedUrl) {
        this.unauthorizedUrl = unauthorizedUrl;
    }
}
