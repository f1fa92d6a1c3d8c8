/*
 * Gives subclasses a partial renderer. Spring injects the servlet context and message source
 * through the Aware callbacks, while the caller sets the favourite element and the tile DTO before
 * any render method runs. Name and type are read from those two objects; description, count and
 * action return null by default; icon, color and the shouldRender checks are left to subclasses.
 * Helper methods build context-relative paths, HTML anchors and XML-escaped text for subclasses to
 * use.
 */
package com.valdador.pwfl.favourites.view.support;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.i18n.MessageHelper;

import jakarta.servlet.ServletContext;

import java.util.Objects;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.util.Assert;
import org.springframework.web.context.ServletContextAware;

/**
 * Base implementation of {@link FavouritesRenderer} with available helper methods.
 */
public abstract class FavouritesRendererSupport implements FavouritesRenderer, ServletContextAware, MessageSourceAware {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private ServletContext servletContext;

    /**
     * Null until Spring calls setMessageSource, which wraps the raw source given there in an
     * accessor.
     */
    private MessageSourceAccessor messageSource;

    private FavouriteElement favourite;

    private TileDto tileDto;

    public ServletContext getServletContext() {
        return servletContext;
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public MessageSourceAccessor getMessageSource() {
        return messageSource;
    }

    @Override
    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = new MessageSourceAccessor(messageSource);
    }

    public FavouriteElement getFavourite() {
        // Throws IllegalStateException rather than returning null, so each default render method
        // that reads the favourite needs setFavourite to have been called first.
        if (favourite == null) {
            throw new IllegalStateException("Favourite element was never set");
        }
        return favourite;
    }

    public void setFavourite(FavouriteElement favourite) {
        Assert.notNull(favourite, "Favourite element must not be null");
        this.favourite = favourite;
    }

    public TileDto getTileDto() {
        // Same guard as getFavourite: the tile-gadget render methods throw until setTileDto has
        // run.
        if (Objects.isNull(tileDto)) {
            throw new IllegalStateException("Tile DTO was never set");
        }
        return tileDto;
    }

    public void setTileDto(TileDto tileDto) {
        Assert.notNull(tileDto, "Tile DTO must not be null");
        this.tileDto = tileDto;
    }

    /**
     * Creates context path based on value passed.
     *
     * @param path Path to be added to existing servlet's context path.
     * @return Returns context path for passed path.
     */
    protected String getContextPath(String path) {
        // A leading slash is added if missing, so with a context path of "/app" both "home" and
        // "/home" give "/app/home"; a null or blank path fails the assertion, and
        // setServletContext must have run first.
        Assert.hasText(path, "Path must not be empty");
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return getServletContext().getContextPath() + path;
    }

    /**
     * Builds an anchor with no target attribute, so the browser's default target applies.
     */
    protected String getAnchor(String path, String text) {
        return "<a href=\"" + getContextPath(path) + "\">" + text + "</a>";
    }

    /**
     * A null newWindow counts as false and gives target _parent; only Boolean.TRUE gives target
     * _blank.
     */
    protected String getAnchor(String path, String text, Boolean newWindow) {
        return newWindow != null && newWindow
                ? "<a href=\"" + getContextPath(path) + "\" target=\"_blank\">" + text + "</a>"
                : "<a href=\"" + getContextPath(path) + "\" target=\"_parent\">" + text + "</a>";
    }

    /**
     * Escapes XML unsafe characters in the string.
     *
     * @param toEscape String to be escaped.
     * @return Returns already escaped string.
     */
    protected String escape(String toEscape) {
        return StringEscapeUtils.escapeXml(toEscape);
    }

    /*
     * DEFAULT IMPLEMENTATION
     */

    @Override
    public String renderName() {
        // The escaped name is the lookup key, resolved for the locale held by LocaleContextHolder.
        I18NCustom i18n = new I18NCustom(LocaleContextHolder.getLocale());
        return i18n.getStringSilent(escape(getFavourite().getName()));
    }

    @Override
    public String renderTileGadgetName() {
        // Custom names take the same escape-and-lookup path as renderName; other tile names go
        // unescaped to MessageHelper.getOptionalMessage.
        if (getTileDto().isHasCustomName()) {
            I18NCustom i18n = new I18NCustom(LocaleContextHolder.getLocale());
            return i18n.getStringSilent(escape(getTileDto().getName()));
        }
        return MessageHelper.getOptionalMessage(getTileDto().getName());
    }

    @Override
    public String renderType() {
        return getFavourite().getType();
    }

    @Override
    public String renderTileGadgetType() {
        return getTileDto().getType();
    }

    @Override
    public String renderDescription() {
        // Default is no description; subclasses override this to supply one.
        return null;
    }

    @Override
    public String renderTileGadgetDescription() {
        return null;
    }

    @Override
    public String renderCount() {
        return null;
    }

    @Override
    public String renderTileGadgetCount() {
        return null;
    }

    @Override
    public String renderAction() {
        return null;
    }

    @Override
    public String renderTileGadgetAction() {
        return null;
    }

}
