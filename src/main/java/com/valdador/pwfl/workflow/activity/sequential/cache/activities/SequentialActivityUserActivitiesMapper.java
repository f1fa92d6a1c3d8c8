/*
 * Converts three kinds of activity records into SequentialActivity objects built from a process id
 * and an activity id, and sets each one's accepted flag according to its source. Records whose
 * process id or activity id is null or empty are dropped, so the output can be shorter than the
 * input. Metadata records take acceptance from their open flag, open user activities are never
 * accepted, and finished ones always are.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache.activities;

import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.UserActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class SequentialActivityUserActivitiesMapper {

    public List<SequentialActivity> map(List<UserActivitySequentialMeta> results) {
        // isNotEmpty drops null and empty ids but keeps whitespace-only ones, such as a single
        // space.
        return results.stream()
                .filter(item -> StringUtils.isNotEmpty(item.getProcessId()) &&
                        StringUtils.isNotEmpty(item.getActivityId()))
                .map(item -> {
                    SequentialActivity activity =
                            new SequentialActivity(item.getProcessId(), item.getActivityId());
                    // Acceptance is the inverse of isOpen: an open item maps to false and a closed
                    // one to true.
                    activity.setAccepted(!item.isOpen());
                    return activity;
                }).collect(Collectors.toList());
    }

    public List<SequentialActivity> mapOpenActivities(List<UserActivity> results) {
        return results.stream()
                .filter(item -> StringUtils.isNotEmpty(item.getProcessId()) &&
                        StringUtils.isNotEmpty(item.getActivityId()))
                .map(item -> {
                    SequentialActivity activity =
                            new SequentialActivity(item.getProcessId(), item.getActivityId());
                    // Fixed at false, whatever fields the source item holds.
                    activity.setAccepted(false);
                    return activity;
                }).collect(Collectors.toList());
    }

    public List<SequentialActivity> mapFinishedActivities(List<FinishedUserActivity> results) {
        return results.stream()
                .filter(item -> StringUtils.isNotEmpty(item.getProcessId()) &&
                        StringUtils.isNotEmpty(item.getActivityId()))
                .map(item -> {
                    SequentialActivity activity =
                            new SequentialActivity(item.getProcessId(), item.getActivityId());
                    // Every finished activity that passes the filter is marked accepted.
                    activity.setAccepted(true);
                    return activity;
                }).collect(Collectors.toList());
    }
}
