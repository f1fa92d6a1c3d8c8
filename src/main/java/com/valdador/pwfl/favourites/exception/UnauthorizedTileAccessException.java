/*
 * Unchecked exception with only a no-argument constructor.
 */
package com.valdador.pwfl.favourites.exception;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class UnauthorizedTileAccessException extends RuntimeException {
}
