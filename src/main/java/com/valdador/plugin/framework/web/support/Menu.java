package com.valdador.plugin.framework.web.support;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The items of one menu section, in order.
 */
public class Menu {

    private final List<MenuItem> items;

    public Menu(List<? extends MenuItem> items) {
        this.items = List.copyOf(items);
    }

    /**
     * The menu with only the items whose condition holds for the given section (the page's
     * object, e.g. a process); the caller saves the section in the SectionHolder first, where the
     * conditions read it. Groups keep only their fulfilled entries and are left out when none
     * remains.
     */
    public Menu applyConditions(Object section) {
        return new Menu(items.stream()
                .filter(MenuItem::meetsCondition)
                .map(item -> item instanceof MenuEntryGroup ? ((MenuEntryGroup) item).withFulfilledEntries() : item)
                .filter(item -> !(item instanceof MenuEntryGroup) || !((MenuEntryGroup) item).getMenuEntries().isEmpty())
                .collect(Collectors.toList()));
    }

    public List<MenuItem> getItems() {
        return items;
    }
}
