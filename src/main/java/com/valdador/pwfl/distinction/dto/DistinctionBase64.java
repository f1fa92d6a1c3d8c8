/*
 * Mutable bean with Lombok-generated getters and setters for one view variable's display settings
 * and conditions, keeping the icon as text in base64Icon.
 */
package com.valdador.pwfl.distinction.dto;

import com.valdador.pwfl.distinction.domain.Condition;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DistinctionBase64 {
    private Long viewId;
    private String variableId;
    private String variableName;
    private String displayType;
    private String displayFormat;
    private String color;
    private String backgroundColor;
    private List<Condition> conditions;
    private String base64Icon;
}
