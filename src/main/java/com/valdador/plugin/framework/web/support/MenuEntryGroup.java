package com.valdador.plugin.framework.web.support;

import com.valdador.plugin.framework.support.Condition;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import org.springframework.core.Ordered;

/**
 * A labelled group of menu entries (one level deep).
 */
@Getter
public class MenuEntryGroup implements MenuItem, Ordered {

    private final String section;

    private final String label;

    private final int order;

    private final Condition condition;

    private final List<MenuEntry> menuEntries;

    public MenuEntryGroup(String section, String label, int order, Condition condition, List<MenuEntry> menuEntries) {
        this.section = section;
        this.label = label;
        this.order = order;
        this.condition = condition;
        this.menuEntries = List.copyOf(menuEntries);
    }

    @Override
    public boolean meetsCondition() {
        return condition == null || condition.isFulfilled();
    }

    /**
     * The same group with only the entries whose condition holds.
     */
    MenuEntryGroup withFulfilledEntries() {
        return new MenuEntryGroup(section, label, order, condition,
                menuEntries.stream().filter(MenuEntry::meetsCondition).collect(Collectors.toList()));
    }
}
