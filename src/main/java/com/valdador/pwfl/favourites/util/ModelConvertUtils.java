/*
 * Converts between favourite domain objects and their models. Elements and sets go out through the
 * registry, which supplies each element's definition by type and parameter. An update model comes
 * in as a newly built FavouriteElement. Collection conversions keep the input's order and size; a
 * null collection fails the assertion, and an empty one gives an empty list.
 */
package com.valdador.pwfl.favourites.util;

import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.FavouritesRegistry;
import com.valdador.pwfl.favourites.FavouritesSet;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.favourites.support.model.FavouriteModel;
import com.valdador.pwfl.favourites.support.model.FavouritesSetModel;
import com.valdador.pwfl.favourites.support.model.UpdateFavouriteModel;
import com.valdador.pwfl.favourites.view.Definition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.util.Assert;

public abstract class ModelConvertUtils {

    /**
     * Each element costs one registry lookup. A null definition is allowed and only leaves the
     * description fields of its model empty.
     */
    public static List<FavouriteModel> convert(Collection<FavouriteElement> favouriteElements, FavouritesRegistry registry) {
        Assert.notNull(favouriteElements, "[Assertion failed] - this argument is required; it must not be null");
        List<FavouriteModel> models = new ArrayList<>(favouriteElements.size());
        for (FavouriteElement element : favouriteElements) {
            Definition definition = registry.getDefinition(element.getType(), element.getParameter());
            models.add(new FavouriteModel(element, definition));
        }
        return models;
    }

    public static FavouritesSetModel convertSet(FavouritesSet favourite, FavouritesRegistry registry) {
        Assert.notNull(favourite, "[Assertion failed] - this argument is required; it must not be null");
        return new FavouritesSetModel(favourite, registry);
    }

    public static List<FavouritesSetModel> convertSet(Collection<FavouritesSet> favourites, FavouritesRegistry registry) {
        Assert.notNull(favourites, "[Assertion failed] - this argument is required; it must not be null");
        List<FavouritesSetModel> models = new ArrayList<>(favourites.size());
        for (FavouritesSet set : favourites) {
            models.add(new FavouritesSetModel(set, registry));
        }
        return models;
    }

    /**
     * DisplayNameMode.valueOf matches the constant name exactly, so "custom" throws
     * IllegalArgumentException and a null mode throws NullPointerException. The set, description
     * and typeDescription fields are not copied to the element.
     */
    public static FavouriteElement convert(UpdateFavouriteModel model) {
        return FavouriteElement.builder()
                .id(model.getId())
                .name(model.getName())
                .type(model.getType())
                .counted(model.isCounted())
                .parameter(model.getParameter())
                .position(model.getPosition())
                .displayNameMode(DisplayNameMode.valueOf(model.getDisplayNameMode()))
                .newWindow(model.isNewWindow())
                .hasInputVariables(model.isHasInputVariables())
                .inputVariables(model.getInputVariables())
                .build();
    }
}
