/*
 * Evaluates a view, given by id, into a ViewResult holding its columns and one page of rows chosen
 * by start, limit and sorter.
 */
package com.valdador.pwfl.workflow.view;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.search.Sorter;
import java.util.List;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public interface ViewEvaluator {

	ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter);

	ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, Boolean cacheSequential);

	ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, List<AdvanceVariableForm> overrideVariables, Boolean cacheSequential);

	ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, Boolean cacheSequential, Boolean ensureRights);

	/**
	 * forceSearchType selects the database or Elasticsearch search; NONE leaves the choice to the
	 * settings.
	 */
	ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, Boolean cacheSequential, Boolean ensureRights, ViewEvaluatorForceSearchType forceSearchType);

	ViewResult evaluateSize(Long viewId);

}
