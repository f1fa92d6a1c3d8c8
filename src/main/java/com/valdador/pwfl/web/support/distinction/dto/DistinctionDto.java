package com.valdador.pwfl.web.support.distinction.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A distinction of a view variable as sent to the client: display settings, colors, conditions and
 * the icon as raw bytes (DistinctionBase64 carries it as Base64 text).
 */
@Getter
@Setter
public class DistinctionDto {

    private Long viewId;
    private String variableId;
    private String variableName;
    private String displayType;
    private String displayFormat;
    private String color;
    private String backgroundColor;
    private List<ConditionDto> conditions;
    private byte[] icon;
}
