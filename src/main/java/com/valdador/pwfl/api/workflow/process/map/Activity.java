package com.valdador.pwfl.api.workflow.process.map;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Manual activity of a process map with the variables of its form and its accept buttons.
 */
@Getter
public class Activity {

    private final String id;
    private final String name;
    /**
     * How incoming transitions are joined; null when the activity has at most one.
     */
    private final JoinType joinType;
    private final List<VariableRef> variableRefs = new ArrayList<>();
    private final List<AcceptButton> acceptButtons = new ArrayList<>();

    public Activity(String id, String name, JoinType joinType) {
        this.id = id;
        this.name = name;
        this.joinType = joinType;
    }
}
