package com.valdador.plugin.framework.defaultView;

/**
 * A view a user may choose to open after logging in: its key, display name, address, position in
 * the list and nesting level in it. (A record: callers read id() and order().)
 */
public record DefaultView(String id, String name, String url, int order, int level) {

    public DefaultView(String id, String name, String url, int order) {
        this(id, name, url, order, 0);
    }
}
