/*
 * Unchecked exception with no message or extra fields.
 */
package com.valdador.pwfl.favourites.exception;

public class FavouritesUnauthorizedException extends RuntimeException {

}
