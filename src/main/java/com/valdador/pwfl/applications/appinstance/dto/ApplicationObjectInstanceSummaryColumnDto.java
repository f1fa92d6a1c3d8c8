/*
 * Carries one column of an instance summary: the field definition's id, name and label, with its
 * value typed as Object.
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
public class ApplicationObjectInstanceSummaryColumnDto {
    private Long fieldDefinitionId;

    private String name;

    private String label;

    private Object value;
}
