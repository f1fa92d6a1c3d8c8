package com.valdador.pwfl.api.workflow.process.map.element;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Layout of a process on the map: the positions of its activities, in activity order.
 */
@Getter
public class ProcessElement {

    private final List<ActivityElement> activities = new ArrayList<>();
}
