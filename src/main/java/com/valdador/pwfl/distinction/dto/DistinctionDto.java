/*
 * Same fields as DistinctionBase64, with Lombok getters and setters, except the icon is held as a
 * byte array instead of a string.
 */
package com.valdador.pwfl.distinction.dto;

import com.valdador.pwfl.distinction.domain.Condition;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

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
    private List<Condition> conditions;
    private byte[] icon;

}
