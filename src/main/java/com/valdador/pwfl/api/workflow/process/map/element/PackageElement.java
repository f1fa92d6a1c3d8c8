package com.valdador.pwfl.api.workflow.process.map.element;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Layout of a package on the map: one element per process, in process order.
 */
@Getter
public class PackageElement {

    private final List<ProcessElement> processes = new ArrayList<>();
}
