package com.valdador.pwfl.administration.scheduledtask.info;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored parameter of a scheduled task. A component parameter is stored as JSON
 * {"id": ..., "value": ...}; value holds the plain value in both cases.
 */
@Getter
public class ScheduledTaskParameterInfo {

    private final Long id;
    private final String type;
    /** The value as stored (the JSON object for a component parameter). */
    private final String parameterValue;
    private final Integer position;
    /** The component parameter id; null for a method parameter. */
    private final String parameterId;
    private final boolean component;
    @Setter
    private String value;

    public ScheduledTaskParameterInfo(Long id, String type, String parameterValue, Integer position,
            String parameterId, boolean component) {
        this.id = id;
        this.type = type;
        this.parameterValue = parameterValue;
        this.position = position;
        this.parameterId = parameterId;
        this.component = component;
    }
}
