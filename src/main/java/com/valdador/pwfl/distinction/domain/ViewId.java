/*
 * Numeric view identifier held as a primitive long, with no validation.
 */
package com.valdador.pwfl.distinction.domain;

public record ViewId(
        long viewId
) {
}
