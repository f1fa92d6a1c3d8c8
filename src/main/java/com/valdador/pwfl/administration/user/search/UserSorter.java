package com.valdador.pwfl.administration.user.search;

import com.valdador.pwfl.search.Sorter;

/**
 * Sorting of the user search by a User property.
 */
public class UserSorter extends Sorter {

    public UserSorter(String property) {
        super(property);
    }
}
