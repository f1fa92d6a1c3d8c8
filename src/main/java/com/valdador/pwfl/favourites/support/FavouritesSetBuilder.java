/*
 * Declares an empty class with no fields or methods.
 */
package com.valdador.pwfl.favourites.support;

public class FavouritesSetBuilder {
}
