/*
 * Removes repeated runs of closed activities from processes listed by a view. The run is a
 * caller-given sequence of activity definition ids. For each process row, findMatchingSequences
 * finds the non-overlapping runs in the order the activities are returned. When a process has two
 * or more runs, the sequencesToLeave setting decides which runs stay, and the activities of the
 * others are deleted. They are deleted from the database, and from the Elastic index when it is
 * enabled. The view is read in pages of BUFFER_SIZE rows, and the result reports how many
 * processes were cleaned out of the view total and how many activities were deleted.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.valdador.pwfl.activity.Categories;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.workflow.activity.scheduler.service.ActivitySyncIndexingService;
import com.valdador.pwfl.search.AdvanceProcessSearchDBHelper;
import com.valdador.pwfl.search.AdvanceProcessSearchHelper;
import com.valdador.pwfl.search.ViewVariablesToSearchModelMapper;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.view.ViewEvaluator;
import com.valdador.pwfl.workflow.view.ViewResult;
import com.valdador.pwfl.workflow.view.ViewResultRow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
@ScheduledTask
@ScheduledTaskScript("scripts/delete-duplicated-activities-form.js")
public class DeleteDuplicatedActivitiesTask {

    /**
     * Fixed page size for every view evaluation in execute.
     */
    private static final int BUFFER_SIZE = 100;

    @Autowired
    private ViewEvaluator viewEvaluator;
    @Autowired
    private ActivityFinder activityFinder;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private ActivitySyncIndexingService activitySyncIndexingService;
    @Autowired
    private AdvanceProcessSearchHelper advanceProcessSearchHelper;
    @Autowired
    private AdvanceProcessSearchDBHelper advanceProcessSearchDBHelper;
    @Autowired
    private ViewVariablesToSearchModelMapper viewVariablesToSearchModelMapper;
    @Autowired
    private ElasticConfig elasticConfig;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        // Declares three parameters, none optional and none with a default, and the task is not
        // marked cancelable. sequencesToLeave is free text that execute later matches against the
        // SequencesToLeave constant names.
        builder
                .id("delete-duplicated-activities-scheduled-task")
                .name("delete_duplicated_activities_name")
                .description("delete_duplicated_activities_desc")
                .category(Categories.ELASTICSEARCH)
                .parameter()
                    .id("viewId")
                    .name("Widok")
                    .description("delete_duplicated_activities_parameter_view_desc")
                    .type(Types.INTEGER)
                    .create()
                .parameter()
                    .id("activitySequence")
                    .name("delete_duplicated_activities_parameter_activity_sequence_name")
                    .description("delete_duplicated_activities_parameter_activity_sequence_desc")
                    .type(Types.STRING_ARRAY)
                    .create()
                .parameter()
                    .id("sequencesToLeave")
                    .name("delete_duplicated_activities_parameter_sequences_to_leave_name")
                    .description("delete_duplicated_activities_parameter_sequences_to_leave_desc")
                    .type(Types.STRING)
                    .create();
    }

    public ScheduledTaskResult execute(
            @Param("viewId") Long viewId,
            @Param("activitySequence") String[] activitySequence,
            @Param("sequencesToLeave") String sequencesToLeaveString,
            ProgressHolder progressHolder,
            org.apache.log4j.Logger logger) throws IOException {
        try {
            // Activated inside the try, so the finally block deactivates it after every return,
            // including the validation failures below.
            UserContext.activate("admin");
            // Required as well by findMatchingSequences: with an empty sequence, indexOfSubList
            // would match at 0 every time and fromIndex would never advance.
            if (activitySequence == null || activitySequence.length == 0) {
                return new ScheduledTaskResult(messageHelper.getMessage("Nie_podano_sekwencji_zadan"), false);
            }
            // The view's search variables are mapped to a search form model only to tell an
            // activity view from a process view. Activity views are rejected because each row is
            // handled by its process id.
            List<AdvanceSearchVariableTable> searchVariablesForView =
                    advanceProcessSearchDBHelper.getSearchVariablesForView(viewId);
            SearchFormModelDto searchFormModelDto = viewVariablesToSearchModelMapper.map(searchVariablesForView);
            boolean isActivitySearch = advanceProcessSearchHelper.isActivitySearch(searchFormModelDto);
            if (isActivitySearch) {
                return new ScheduledTaskResult(messageHelper.getMessage("Zadanie_wspiera_tylko_widoki_procesowe"), false);
            }
            int start = 0;
            // First page at offset 0; its total is kept as the number of found processes for the
            // summary.
            ViewResult viewResult = viewEvaluator.evaluate(viewId, start, BUFFER_SIZE, null, true, false);
            List<ViewResultRow> resultRows = viewResult.getData();
            long cleanedProcessesCount = 0;
            long deletedActivitiesCount = 0;
            long foundProcesses = viewResult.getTotal();

            while (resultRows.size() > 0) {

                // A new map for each page, so deletes happen page by page. If a process id appears
                // twice on one page, its later entry replaces the earlier one.
                Map<String, List<Activity>> processIdsToActivitiesMap = new HashMap<>();

                for (ViewResultRow resultRow : resultRows) {
                    String processId = resultRow.getProcessId();
                    // Only closed activities are considered, and matching depends on the order in
                    // which the finder returns them.
                    List<Activity> activities = activityFinder.findClosedActivities(processId);
                    List<List<Activity>> matchingSequences = findMatchingSequences(activities, activitySequence);

                    // Processes with zero runs or one run are left alone; only processes with two
                    // or more runs go through the switch.
                    if (!matchingSequences.isEmpty() && matchingSequences.size() != 1) {
                        // valueOf accepts exactly FIRST, LAST or FIRST_LAST. Any other text throws
                        // IllegalArgumentException, and null throws NullPointerException, but only
                        // once a process with two or more runs is reached.
                        switch (SequencesToLeave.valueOf(sequencesToLeaveString)) {
                            case FIRST:
                                // Keeps the first run and deletes the rest: with runs R1, R2 and
                                // R3, the activities of R2 and R3 are deleted.
                                matchingSequences.remove(0);
                                processIdsToActivitiesMap.put(processId, matchingSequences.stream()
                                        .flatMap(Collection::stream).collect(Collectors.toList()));
                                break;
                            case LAST:
                                // Keeps the last run; with runs R1, R2 and R3, R1 and R2 are
                                // deleted.
                                matchingSequences.remove(matchingSequences.size() - 1);
                                processIdsToActivitiesMap.put(processId, matchingSequences.stream()
                                        .flatMap(Collection::stream).collect(Collectors.toList()));
                                break;
                            case FIRST_LAST:
                                // With exactly two runs, both are kept and the process is not
                                // added to the map. With four runs, only R2 and R3 are deleted.
                                if (matchingSequences.size() > 2) {
                                    matchingSequences.remove(0);
                                    matchingSequences.remove(matchingSequences.size() - 1);
                                    processIdsToActivitiesMap.put(processId, matchingSequences.stream()
                                            .flatMap(Collection::stream).collect(Collectors.toList()));
                                }
                                break;
                        }
                    }
                }
                for (Map.Entry<String, List<Activity>> entry : processIdsToActivitiesMap.entrySet()) {
                    // Deletes from the database first. The Elastic delete gets the process id
                    // mapped to the activity ids and runs only when Elastic is enabled.
                    activityService.deleteActivities(entry.getValue());
                    if (elasticConfig.isEnabled()) {
                        activitySyncIndexingService.deleteActivities(ImmutableMap.of(entry.getKey(),
                                entry.getValue().stream().map(Activity::getActivityId).collect(Collectors.toList())));
                    }

                    // Counts one cleaned process for each map entry, and adds the number of
                    // activities deleted for it.
                    cleanedProcessesCount++;
                    deletedActivitiesCount += entry.getValue().size();
                }
                // Offsets advance by a whole page whether or not rows were cleaned, and the loop
                // stops at the first empty page.
                start += BUFFER_SIZE;
                resultRows = viewEvaluator.evaluate(viewId, start, BUFFER_SIZE, null, true, false).getData();
            }
            return new ScheduledTaskResult(messageHelper.getMessage("delete_duplicated_activities_result",
                    cleanedProcessesCount, foundProcesses, deletedActivitiesCount), true);
        } catch (ViewDoesNotExistException e) {
            // Reports the missing view with its id as a failed result.
            return new ScheduledTaskResult(messageHelper.getMessage("Widok_nie_istnieje", viewId), false);
        } finally {
            UserContext.deactivate();
        }
    }

    /**
     * Turns the activities into their definition ids and repeatedly searches the remainder for the
     * sequence. Each match is returned as a subList view of the activities, as long as the
     * sequence. For definitions A,B,A,B,C and sequence A,B, the loop finds runs at 0 and 2, then
     * stops.
     */
    private List<List<Activity>> findMatchingSequences(List<Activity> activities, String[] activitySequence) {
        List<List<Activity>> matchingSequences = new ArrayList<>();
        List<String> activitySequenceList = Arrays.asList(activitySequence);
        List<String> activityDefIds = new ArrayList<>();
        for (Activity activity : activities) {
            activityDefIds.add(activity.getActivityDefinitionId());
        }
        int fromIndex = 0;
        int foundIndex;
        // Stops once fewer ids remain than the sequence has. In the A,B,A,B,C example, fromIndex 4
        // exceeds 5 - 2 = 3, so the loop ends.
        while (fromIndex <= activityDefIds.size() - activitySequenceList.size()) {
            // indexOfSubList searches only the tail from fromIndex, so the index it returns is
            // relative to that tail and is shifted back by fromIndex on the next lines.
            foundIndex = Collections.indexOfSubList(activityDefIds.subList(fromIndex,
                    activityDefIds.size()), activitySequenceList);
            if (foundIndex == -1) {
                break;
            }
            foundIndex += fromIndex;
            matchingSequences.add(activities.subList(foundIndex, foundIndex + activitySequence.length));
            // Matches do not overlap, because the search restarts right after the end of each match.
            // Example: definitions A,A,A with sequence A,A give a single match at 0, so no
            // activity can appear in two runs.
            fromIndex = foundIndex + activitySequence.length;
        }
        return matchingSequences;
    }

    /**
     * Chooses which of a process's matching runs survive; execute resolves it from the
     * sequencesToLeave text with valueOf.
     */
    enum SequencesToLeave {
        FIRST,
        LAST,
        FIRST_LAST
    }
}
