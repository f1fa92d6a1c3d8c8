package com.valdador.pwfl.favourites.support.model;

import com.valdador.pwfl.favourites.FavouritesRegistry;
import com.valdador.pwfl.favourites.FavouritesSet;
import com.valdador.pwfl.favourites.util.ModelConvertUtils;

import java.util.List;

import lombok.Getter;

/**
 * A favourites set as shown to its user: its name, description and elements with their
 * definitions' texts.
 */
@Getter
public class FavouritesSetModel {

    private final Long id;
    private final String name;
    private final String description;
    private final List<FavouriteModel> elements;

    public FavouritesSetModel(FavouritesSet set, FavouritesRegistry registry) {
        this.id = set.getId();
        this.name = set.getName();
        this.description = set.getDescription();
        this.elements = ModelConvertUtils.convert(set.getElements(), registry);
    }
}
