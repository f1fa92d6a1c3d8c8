package com.valdador.pwfl.api.workflow.process.map;

import com.valdador.pwfl.api.workflow.process.map.transition.Gateway;
import com.valdador.pwfl.api.workflow.process.map.transition.Transition;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Process of a process map: its activities, gateways, the transitions between them and its
 * variables. The lists are mutable and filled by the caller.
 */
@Getter
public class Process {

    private final String id;
    private final String name;
    private final List<Activity> activities = new ArrayList<>();
    private final List<Transition> transitions = new ArrayList<>();
    private final List<Variable> variables = new ArrayList<>();
    private final List<Gateway> gateways = new ArrayList<>();

    public Process(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
