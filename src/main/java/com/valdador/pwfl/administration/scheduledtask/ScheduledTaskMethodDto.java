package com.valdador.pwfl.administration.scheduledtask;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What can be scheduled: a scheduled task method (or component), with its display name,
 * description, category and parameters.
 */
@Getter
@Setter
@ToString
public class ScheduledTaskMethodDto {

    private String name;
    private String className;
    private String returns;
    private Boolean deprecated;
    private String annotationName;
    private String annotationDesc;
    private String category;
    private boolean cancelable;
    private List<Parameter> parameters = new ArrayList<>();

    /**
     * A parameter of a task: its Java type, its component type, its position and, for components,
     * its id, whether it is optional and its default value.
     */
    @Getter
    @Setter
    @ToString
    public static class Parameter {

        private String type;
        private String fieldType;
        private int position;
        private String annotationName;
        private String annotationDesc;
        private String componentParameterId;
        private Boolean isOptional = Boolean.FALSE;
        private Object defaultValue;
    }
}
