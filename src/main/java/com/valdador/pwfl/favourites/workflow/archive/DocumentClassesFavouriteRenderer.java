/*
 * Renders the document classes entry of the archive, visible only to users who hold a partial
 * right on the system archive document classes branch. It inherits the icon, the null colours and
 * the ShowArchiveViews.do link from the archive renderer. It replaces the name, type and
 * description.
 */
package com.valdador.pwfl.favourites.workflow.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.favourites.support.UserHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;

public class DocumentClassesFavouriteRenderer extends ArchiveFavouriteRenderer {

    @Autowired
    private UserHelper userHelper;

    @Override
    public String renderName() {
        I18NCustom i18n = new I18NCustom(LocaleContextHolder.getLocale());
        // In every display name mode, the favourite's stored name is escaped and then used as a
        // translation key for the current locale.
        return i18n.getStringSilent(escape(getFavourite().getName()));
    }

    @Override
    public boolean shouldRender() {
        // This check narrows the parent's archive right to the docClasses branch below it.
        return userHelper.hasPartialRight(RightTreeBuilder.builder().system().archive().docClasses().build());
    }

    @Override
    public boolean shouldTileGadgetRender() {
        return shouldRender();
    }

    @Override
    public String renderType() {
        return getMessageSource().getMessage("fav.docclasses.type");
    }

    @Override
    public String renderTileGadgetType() {
        return renderType();
    }

    @Override
    public String renderDescription() {
        return getMessageSource().getMessage("fav.docclasses.desc");
    }

    @Override
    public String renderTileGadgetDescription() {
        return renderDescription();
    }
}
