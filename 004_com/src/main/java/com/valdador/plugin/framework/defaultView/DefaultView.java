package com.valdador.plugin.framework.defaultView;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A view a user may choose to open after logging in: its key, display name, address, position in
 * the list and nesting level in it.
 */
@Getter
@AllArgsConstructor
public class DefaultView {

    private final String id;
    private final String name;
    private final String url;
    private final int order;
    private final int level;

    public DefaultView(String id, String name, String url, int order) {
        this(id, name, url, order, 0);
    }

}
