/*
 * Pairs a right path with its check result; 1 means partial.
 */
package com.valdador.pwfl.administration.permissions;

record PermissionCheck(String path, int right) {

    boolean isPartial() {
        return right == 1;
    }
}
