/*
 * Multipart form fields for a distinction; conditions stay one unparsed string, and
 * shouldDeleteIcon makes the mapper clear the icon instead of reading an upload.
 */
package com.valdador.pwfl.web.support.distinction.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DistinctionFormData {

    private Long viewId;
    private String variableId;
    private String variableName;
    private String displayType;
    private String displayFormat;
    private String color;
    private String backgroundColor;
    private String conditions;
    private boolean shouldDeleteIcon;
}
