/*
 * Lombok-built carrier for one application field's value, keyed by its definition id and name.
 */
package com.valdador.pwfl.applications.appinstance.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationFieldValueDto {

    private Long fieldDefinitionId;

    private String fieldName;

    /**
     * Typed as Object, so any kind of value passes through without conversion.
     */
    private Object value;
}
