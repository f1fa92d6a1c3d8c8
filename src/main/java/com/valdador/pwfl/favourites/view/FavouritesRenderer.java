package com.valdador.pwfl.favourites.view;

/**
 * Class responsible for rendering values of favourite element.
 * Possible values:
 * <ul>
 * <li>{@link #renderTileGadgetName()}</li>
 * <li>{@link #renderTileGadgetType()}</li>
 * <li>{@link #renderTileGadgetDescription()}</li>
 * <li>{@link #renderTileGadgetCount()}</li>
 * <li>{@link #renderTileGadgetColor()}</li>
 * <li>{@link #renderTileGadgetIcon()}</li>
 * <li>{@link #renderTileGadgetAction()}</li>
 * </ul>
 */
public interface FavouritesRenderer {

    /**
     * @return Returns whether a favourite element should be rendered.
     */
    boolean shouldRender();

    /**
     * @return Returns whether a favourite element content in tile gadget should be rendered.
     */
    boolean shouldTileGadgetRender();

    /**
     * @return Returns favourite's name or null if render should be skipped.
     */
    String renderName();

    /**
     * @return Returns favourite's name or null if render should be skipped.
     */
    String renderTileGadgetName();

    /**
     * @return Returns favourite's type or null if render should be skipped.
     */
    String renderType();

    /**
     * @return Returns favourite's type or null if render should be skipped.
     */
    String renderTileGadgetType();

    /**
     * @return Returns favourite's description or null if render should be skipped.
     */
    String renderDescription();

    /**
     * @return Returns favourite's description or null if render should be skipped.
     */
    String renderTileGadgetDescription();

    /**
     * @return Returns favourite's counter or null if render should be skipped.
     */
    String renderCount();

    /**
     * @return Returns favourite's counter or null if render should be skipped.
     */
    String renderTileGadgetCount();

    /**
     * @return Returns favourite icon name or null if render should be skipped or default value should be set.
     */
    String renderIcon();

    /**
     * @return Returns favourite icon name or null if render should be skipped or default value should be set.
     */
    String renderTileGadgetIcon();

    /**
     * @return Returns hexadecimal only number that represents a color or null if render should be skipped or default value should be set.
     */
    String renderTileColor();

    /**
     * @return Returns hexadecimal only number that represents a color or null if render should be skipped or default value should be set.
     */
    String renderTileGadgetColor();

    /**
     * @return Returns favourite's action or null if render should be skipped.
     */
    String renderAction();

    /**
     * @return Returns favourite's action or null if render should be skipped.
     */
    String renderTileGadgetAction();

}
