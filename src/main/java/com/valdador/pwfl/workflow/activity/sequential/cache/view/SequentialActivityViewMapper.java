/*
 * Converts search results and view rows into SequentialActivity entries. An entry is marked
 * accepted when its row offers no OpenActivity action, and not accepted when it does. The
 * search-result overload drops items without a process or activity id; the view overload keeps
 * every row.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache.view;

import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.view.ViewResult;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class SequentialActivityViewMapper {

    /**
     * Items whose process id or activity id is null or empty are filtered out before mapping, so
     * the result can be shorter than the input.
     */
    public List<SequentialActivity> map(List<AdvanceSearchResult> results) {
        return results.stream()
                .filter(item -> StringUtils.isNotEmpty(item.getProcessId())
                        && StringUtils.isNotEmpty(item.getActivityId()))
                .map(item -> {
                    boolean isOpen = item.getActions().stream().anyMatch(
                            viewResultAction -> viewResultAction.getType() == ViewResultAction.ViewResultActionType.OpenActivity);
                    SequentialActivity activity = new SequentialActivity(item.getProcessId(), item.getActivityId());
                    activity.setAccepted(!isOpen);
                    return activity;
                }).collect(Collectors.toList());
    }

    /**
     * Unlike the other overload, rows are not filtered, so a row with a missing id still yields an
     * entry.
     */
    public List<SequentialActivity> map(ViewResult results) {
        return results.getRows().getData().stream()
                .map(row -> {
                    SequentialActivity activity = new SequentialActivity(row.getProcessId(), row.getActivityId());
                    boolean open = row.getActions().stream().anyMatch(viewResultAction -> viewResultAction.getType() == ViewResultAction.ViewResultActionType.OpenActivity);
                    activity.setAccepted(!open);
                    return activity;
                })
                .collect(Collectors.toList());
    }
}
