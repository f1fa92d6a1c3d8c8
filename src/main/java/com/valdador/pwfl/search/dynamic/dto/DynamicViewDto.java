/*
 * Mutable data holder that ties a process type and a search view type to a view id and name;
 * Lombok generates its accessors, its no-argument and all-argument constructors, and a builder.
 */
package com.valdador.pwfl.search.dynamic.dto;

import com.valdador.pwfl.search.dynamic.ProcessSearchViewType;
import com.valdador.pwfl.workflow.process.ProcessType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DynamicViewDto {
    private ProcessType processType;
    private ProcessSearchViewType processSearchViewType;
    private String viewId;
    private String viewName;
}
