package com.valdador.pwfl.workflow.form.datachooser.automapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Input of the data choosers' automappings over the rows of a grid: the activity, its rows (column =
 * variable id), the form values overriding the stored activity context, whether current grid values
 * are overwritten, the data choosers whose automappings are suspended and the columns to process
 * (empty = all).
 */
@Getter
@Setter
public class AutoMappingExecutorConfig {

    private String processId;
    private String activityId;
    private List<Map<String, Object>> gridData = new ArrayList<>();
    private Map<String, Object> activityContext = new HashMap<>();
    private boolean overrideCurrentGridValues;
    private Set<String> dataChoosersWithSuspendedAutomappings = new HashSet<>();
    private Set<String> columnsToProcess = new HashSet<>();
}
