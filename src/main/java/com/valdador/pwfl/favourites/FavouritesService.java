package com.valdador.pwfl.favourites;

import com.valdador.pwfl.administration.user.User;

import java.util.Collection;
import java.util.List;

/**
 * Reads, creates, updates and deletes favourites sets and reads single elements.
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
     * create new favourites set with given name and description.
     * @param name - of the set to create.
     * @param description - of the set to create.
     * @return new favourites set.
     */
    FavouritesSet createFavouritesSet(String name, String description);

    /**
     * create new favourites set of the given user with given name and description.
     * @param userName - owner of the set to create.
     * @param name - of the set to create.
     * @param description - of the set to create.
     * @return new favourites set.
     */
    FavouritesSet createFavouritesSet(String userName, String name, String description);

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
