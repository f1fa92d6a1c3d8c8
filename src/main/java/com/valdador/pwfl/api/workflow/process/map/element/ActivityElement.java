package com.valdador.pwfl.api.workflow.process.map.element;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Position of an activity on the map; the n-th element belongs to the n-th activity of the
 * process.
 */
@Getter
@AllArgsConstructor
public class ActivityElement {

    private final Integer x;
    private final Integer y;
}
