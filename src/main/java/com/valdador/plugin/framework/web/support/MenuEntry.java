package com.valdador.plugin.framework.web.support;

import com.valdador.plugin.framework.support.Condition;

import lombok.Getter;

import org.springframework.core.Ordered;

/**
 * A link of a web menu: label, icon and the link's path.
 */
@Getter
public class MenuEntry implements MenuItem, Ordered {

    private final String section;

    private final String label;

    private final String iconName;

    private final WebLink link;

    private final int order;

    private final Condition condition;

    public MenuEntry(String section, String label, String iconName, WebLink link, int order, Condition condition) {
        this.section = section;
        this.label = label;
        this.iconName = iconName;
        this.link = link;
        this.order = order;
        this.condition = condition;
    }

    public String getLinkPath() {
        return link.getPath();
    }

    @Override
    public boolean meetsCondition() {
        return condition == null || condition.isFulfilled();
    }
}
