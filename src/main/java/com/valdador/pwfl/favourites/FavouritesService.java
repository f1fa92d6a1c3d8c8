package com.valdador.pwfl.favourites;

import com.valdador.pwfl.administration.user.User;

import java.util.Collection;
import java.util.List;

/**
 * Reads, creates, updates and deletes favourites sets and reads single elements. The type given at
 * creation picks which FavouriteHandler serves the elements of the new set.
 */
public interface FavouritesService {

    /**
     * @return favourites sets of all users.
     */
    List<FavouritesSet> getAll();

    /**
     * @param id - of the favourites set
     * @return favourites set with given id
     */
    FavouritesSet getFavourites(Long id);

    /**
     * @param user to get a list of favourites sets of.
     * @return a list of favourites sets of given user.
     */
    Collection<FavouritesSet> getUserFavourites(User user);

    /**
     * create new favourites set with given name and handled by handler of given type.
     * @param name - of the set to create.
     * @param type - determines which handler is responsible for elements of the set.
     * @return new favourites set.
     */
    FavouritesSet createFavouritesSet(String name, String type);

    /**
     * create new favourites set with given name, type and parameter.
     * @param name - of the set to create.
     * @param type - determines which handler is responsible for elements of the set.
     * @param parameter -  favourites parameter
     * @return new favourites set.
     */
    FavouritesSet createFavouritesSet(String name, String type, String parameter);

    /**
     * updates favourites.
     */
    void updateFavourites(FavouritesSet favourites);

    /**
     * delete favourites set with given id.
     * @param id - of the set to delete.
     */
    void deleteFavourites(Long id);

    /**
     * @param id - of the favourites element
     * @return favourites element with given id.
     */
    FavouriteElement getFavourite(Long id);

}
