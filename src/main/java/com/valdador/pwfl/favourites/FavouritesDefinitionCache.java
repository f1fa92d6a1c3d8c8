package com.valdador.pwfl.favourites;

import com.valdador.pwfl.favourites.view.Definition;

import java.util.List;

/**
 * Stores definitions of all supported elements for all favourites handlers.
 * Caching those definitions is necessary for tree creation and search functionality,
 * which uses those definitions.
 * definitions are cached per handler.
 */
public interface FavouritesDefinitionCache {

    /**
     * @param handlerType class of favourites handler
     * @return list of definitions of elements supported by given {@link FavouriteHandler}
     */
    List<Definition> getDefinitons(Class<? extends FavouriteHandler> handlerType);

    /**
     * checks whether definitions of given favourites handler type are stored in cache.
     * @param handlerType class of favourites handler
     * @return true iff given definitions are present
     */
    boolean isPresent(Class<? extends FavouriteHandler> handlerType);

    /**
     * Adds given definition to definitions cached for a specific handler.
     * Does nothing if given definition is already present.
     * @param key handler - type of favourites handler
     * @param definition - definition of an element to add
     */
    void add(Class<? extends FavouriteHandler> key, Definition definition);

    /**
     * Adds multiple definitions to definitions cached for a specific handler.
     * Does nothing if given definition is already present.
     * @param key handler - type of favourites handler
     * @param definitions - definitions of elements to add
     */
    void add(Class<? extends FavouriteHandler> key, List<Definition> definitions);

    /**
     * removes definitions for a given handler.
     * @param handlerType - type of the handler to remove definitions of
     */
    void invalidate(Class<? extends FavouriteHandler> handlerType);

    /**
     * removes all definitions stored in this cache.
     */
    void invalidateAll();

}
