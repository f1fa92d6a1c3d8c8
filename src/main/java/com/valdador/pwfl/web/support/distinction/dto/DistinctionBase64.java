/*
 * Distinction payload carrying the icon as Base64 text and the conditions as a parsed list, which
 * DistinctionMapper maps to the entity or the DTO.
 */
package com.valdador.pwfl.web.support.distinction.dto;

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
    private List<ConditionDto> conditions;
    private String base64Icon;
}
