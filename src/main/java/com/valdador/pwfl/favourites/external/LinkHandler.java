/*
 * Registers the "link" favourite type and creates its renderers. The favourites framework asks
 * supports() to match a type, getDefinitions() to describe the type, and getRenderer or
 * getTileRenderer to draw one item. Each renderer is a new bean built through the application
 * context, so its autowired fields such as UserHelper are filled. The renderer is given either the
 * favourite element or the tile DTO, matching which render methods may be called on it.
 */
package com.valdador.pwfl.favourites.external;

import com.google.common.collect.Lists;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.FavouriteHandler;
import com.valdador.pwfl.favourites.view.Definition;
import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.favourites.view.Parameter;
import com.valdador.pwfl.favourites.view.support.TileDto;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class LinkHandler implements FavouriteHandler {

    private static final String TYPE = "link";
    /**
     * Passed into the Definition, presumably the type's position among other favourite types.
     */
    public static final int ORDER = 50;

    @Autowired
    private ApplicationContext context;

    @Override
    public boolean supports(String type) {
        return TYPE.equals(type);
    }

    @Override
    public Collection<Definition> getDefinitions() {
        Translator translator = Translators.get(LinkHandler.class);
        Definition definition = new Definition(TYPE, ORDER);
        // The same message key is used for the name, the display name and the parameter name.
        definition.setName(translator.getMessage("fav.link.name"));
        definition.setDisplayName(translator.getMessage("fav.link.name"));
        definition.setDescription(translator.getMessage("fav.link.desc"));
        definition.setTypeDescription(translator.getMessage("fav.link.type"));
        definition.setCountable(false);
        definition.setParameter(createParameter(translator));
        return Lists.newArrayList(definition);
    }

    private Parameter createParameter(Translator translator) {
        LocalizedString name = new LocalizedString("fav.link.name", translator);
        LocalizedString description = new LocalizedString("fav.link.field.desc", translator);
        return new Parameter(name, description);
    }

    @Override
    public FavouritesRenderer getRenderer(FavouriteElement favourite) {
        // createBean makes a new instance on every call, so a renderer's favourite or tile state
        // is never shared between calls.
        LinkFavouriteRenderer renderer = context.getAutowireCapableBeanFactory().createBean(LinkFavouriteRenderer.class);
        renderer.setFavourite(favourite);
        return renderer;
    }

    @Override
    public FavouritesRenderer getTileRenderer(TileDto tileDto) {
        LinkFavouriteRenderer renderer = context.getAutowireCapableBeanFactory().createBean(LinkFavouriteRenderer.class);
        // Only the tile DTO is set, so only the tile gadget methods are usable on this renderer,
        // since renderAction reads the favourite.
        renderer.setTileDto(tileDto);
        return renderer;
    }
}
