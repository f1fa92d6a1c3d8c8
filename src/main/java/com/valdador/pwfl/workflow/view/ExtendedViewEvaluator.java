package com.valdador.pwfl.workflow.view;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

/**
 * Evaluates a view with an additional cacheSequential parameter.
 */
public interface ExtendedViewEvaluator {

    /**
     * Returns one page of the view's results, starting at start and holding at most limit rows,
     * ordered by sorter and filtered by advanceVariables, with cacheSequential deciding whether
     * the page seeds the sequential activity cache.
     */
    ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, List<AdvanceVariableForm> advanceVariables, Boolean cacheSequential);
}
