package com.valdador.pwfl.workflow.form.datachooser.automapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

/**
 * Result of the automappings: the grid rows after mapping and the variables the data choosers
 * mapped.
 */
@Getter
public class AutoMappingTaskResult {

    private final List<Map<String, Object>> gridData;
    private final Set<String> mappedVariables;

    public AutoMappingTaskResult() {
        this(new ArrayList<>(), new HashSet<>());
    }

    public AutoMappingTaskResult(List<Map<String, Object>> gridData) {
        this(gridData, new HashSet<>());
    }

    public AutoMappingTaskResult(List<Map<String, Object>> gridData, Set<String> mappedVariables) {
        this.gridData = gridData;
        this.mappedVariables = mappedVariables;
    }
}
