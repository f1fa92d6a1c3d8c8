package com.valdador.pwfl.api.workflow.process.map;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Process map package: the unit an XPDL file is built from.
 */
@Getter
public class Package {

    private final String id;
    private final String name;
    private final List<Process> processes = new ArrayList<>();

    public Package(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
