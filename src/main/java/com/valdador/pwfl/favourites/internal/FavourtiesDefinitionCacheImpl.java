/*
 * In-memory store of favourite definitions per handler class. The registry fills it the first time
 * a handler's definitions are needed. Entries can be dropped for one class or for all classes.
 */
package com.valdador.pwfl.favourites.internal;

import com.valdador.pwfl.favourites.FavouriteHandler;
import com.valdador.pwfl.favourites.FavouritesDefinitionCache;
import com.valdador.pwfl.favourites.view.Definition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class FavourtiesDefinitionCacheImpl implements FavouritesDefinitionCache {

    HashMap<Class<? extends FavouriteHandler>, List<Definition>> cache = new HashMap<>();

    @Override
    public List<Definition> getDefinitons(Class<? extends FavouriteHandler> clazz) {
        return cache.get(clazz);
    }

    @Override
    public boolean isPresent(Class<? extends FavouriteHandler> clazz) {
        // An empty list still counts as present, so a handler with no definitions is not asked
        // again.
        return Objects.nonNull(cache.get(clazz));
    }

    @Override
    public void add(Class<? extends FavouriteHandler> clazz, Definition definition) {
        // Adding appends rather than replaces, so adding the same definitions twice duplicates
        // them. Invalidate the class first to replace its list.
        List<Definition> cachedDefinitions = cache.getOrDefault(clazz, new ArrayList<>());
        cachedDefinitions.add(definition);
        cache.put(clazz, cachedDefinitions);
    }

    @Override
    public void add(Class<? extends FavouriteHandler> clazz, List<Definition> definitions) {
        // The first add for a class copies the given definitions into a new ArrayList, so the
        // cached list stays mutable even when the caller passes an unmodifiable one.
        List<Definition> cachedDefinitions = cache.getOrDefault(clazz, new ArrayList<>());
        cachedDefinitions.addAll(definitions);
        cache.put(clazz, cachedDefinitions);
    }

    @Override
    public void invalidate(Class<? extends FavouriteHandler> clazz) {
        cache.remove(clazz);
    }

    @Override
    public void invalidateAll() {
        cache.clear();
    }
}
