package com.valdador.pwfl.favourites;

import com.valdador.pwfl.favourites.view.Definition;
import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.favourites.view.support.TileDto;

import java.util.Collection;

/**
 * Handles given type of favourites element.
 */
public interface FavouriteHandler {

  /**
   * @param type - favourites element type
   * @return - whether this handler supports given element type
   */
  boolean supports(String type);

  /**
   * @return definitions of all supported element types.
   */
  Collection<Definition> getDefinitions();

  /**
   * get renderer for favourite element
   * @param element - favourites element
   * @return - view renderer
   */
  FavouritesRenderer getRenderer(FavouriteElement element);


  /**
   * get renderer for tile element
   * @param element - tile element
   * @return - view renderer
   */
  FavouritesRenderer getTileRenderer(TileDto element);
}
