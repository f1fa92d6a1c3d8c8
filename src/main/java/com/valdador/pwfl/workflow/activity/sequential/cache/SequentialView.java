/*
 * Holds the view id and sorter used when evaluating a sequential view.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache;

import com.valdador.pwfl.search.Sorter;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SequentialView {
    private Long viewId;
    private Sorter sorter;
}
