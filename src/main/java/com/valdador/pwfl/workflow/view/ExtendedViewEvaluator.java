package com.valdador.pwfl.workflow.view;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

/**
 * Evaluates a view with an additional only active parameter.
 */
public interface ExtendedViewEvaluator {

    /**
     * Returns one page of the view's results, starting at start and holding at most limit rows,
     * ordered by sorter and filtered by advanceVariables, with onlyActive as the extra filter
     * flag.
     */
    ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, List<AdvanceVariableForm> advanceVariables, Boolean onlyActive);
}
