package com.valdador.plugin.framework.web.support;

/**
 * An item of a web menu: an entry (a link) or a group of entries, shown in one section of the
 * page (e.g. "system.menu.top").
 */
public interface MenuItem {

    /**
     * Key of the section the item is shown in.
     */
    String getSection();

    String getLabel();

    /**
     * Position in the section; lower first.
     */
    int getOrder();

    /**
     * Whether the item is shown now; an item without a condition always is.
     */
    boolean meetsCondition();

}
