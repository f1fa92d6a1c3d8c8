package com.valdador.pwfl.util;

import java.util.Collections;
import java.util.List;

/**
 * Pages a list held in memory: the page of the given size starting at an element.
 */
public class PaginatedList<T> {

    private final List<T> elements;
    private final Integer limit;

    /**
     * @param limit page size; null or not positive - the whole rest of the list
     */
    public PaginatedList(List<T> elements, Integer limit) {
        this.elements = elements != null ? elements : Collections.emptyList();
        this.limit = limit;
    }

    /**
     * The page starting at the element (null - from the first); empty past the end.
     */
    public List<T> getRange(Integer start) {
        int from = start != null && start > 0 ? start : 0;
        if (from >= elements.size()) {
            return Collections.emptyList();
        }
        int to = limit != null && limit > 0 ? Math.min(from + limit, elements.size()) : elements.size();
        return elements.subList(from, to);
    }
}
