/*
 * Result of one evaluation, carrying the resolved input parameters, which may be null.
 */
package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.component.Parameters;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class ApplicationEvaluatorDto {
    private Parameters resolvedInputParameters;
}
