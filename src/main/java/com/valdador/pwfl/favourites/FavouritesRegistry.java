package com.valdador.pwfl.favourites;

import com.valdador.pwfl.favourites.view.Definition;
import com.valdador.pwfl.favourites.view.support.DefinitionsTreeNode;

import java.util.List;

/**
 * Registers favourite handlers and stores all available definitions in cache.
 */
public interface FavouritesRegistry {

    /**
     * find definition for given type and id
     * @param type - of the definition
     * @param id - of the definition
     * @return an element definition with given id and type.
     */
    Definition getDefinition(String type, String id);

    /**
     * @return list of definitions of all registered elements.
     */
    List<Definition> getDefinitions();

    /**
     * @return tree of registered favourites handler definitions ready to show as ListBox.
     */
    List<DefinitionsTreeNode> getDefinitionsTree();

    /**
     * register given favourites handler
     * @param handler element handler
     */
    void registerHandler(FavouriteHandler handler);

    /**
     * unregister given favourites handler
     * @param handler element handler
     */
    void unregisterHandler(FavouriteHandler handler);

    /**
     * @param type of the element to handle.
     * @return handler for a given element type.
     */
    FavouriteHandler getHandler(String type);
}
