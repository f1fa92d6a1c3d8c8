/*
 * One sort criterion with field identity, direction as plain text and a nested path; the position
 * is a boxed Integer, so it may be null.
 */
package com.valdador.pwfl.elastic.search.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ElasticSearchSort {

    private String fieldId;
    private String fieldName;
    private String sortDirection;
    private Integer position;
    private String nestedPath;
}
