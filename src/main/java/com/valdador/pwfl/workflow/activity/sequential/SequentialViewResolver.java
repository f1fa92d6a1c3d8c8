/*
 * Turns one page of a sequential view into activity entries. It evaluates the view by id and
 * sorter for the requested start and limit, then maps each result row to its process and activity
 * ids. An activity is marked accepted unless the row still offers an action to open it.
 */
package com.valdador.pwfl.workflow.activity.sequential;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialView;
import com.valdador.pwfl.workflow.view.ViewEvaluator;
import com.valdador.pwfl.workflow.view.ViewResultAction;
import com.valdador.pwfl.workflow.view.ViewResultRow;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SequentialViewResolver {
    @Autowired
    private ViewEvaluator viewEvaluator;

    @Transactional
    public List<SequentialActivity> resolve(SequentialView sequentialView, int start, int limit) {
    	// The final false argument is passed as-is to the evaluator; only the row data of the
    	// result is used.
    	List<ViewResultRow> rows = viewEvaluator.evaluate(sequentialView.getViewId(), start, limit, sequentialView.getSorter(), false).getRows().getData();

        List<SequentialActivity> sequentialActivities = rows.stream()
                .map(row -> {
                	
                	SequentialActivity activity = new SequentialActivity(row.getProcessId(), row.getActivityId());
                    boolean open = row.getActions().stream()
                            .anyMatch(viewResultAction -> viewResultAction.getType() == ViewResultAction.ViewResultActionType.OpenActivity);

                    // A row with an OpenActivity action is not yet accepted; a row with no such
                    // action counts as accepted.
                    activity.setAccepted(!open);

                    return activity;
                })
                .collect(Collectors.toList());

        return sequentialActivities;
    }
}
