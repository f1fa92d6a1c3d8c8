/*
 * Turns workflow activities into ActivityModel index documents from one of two sources: a live
 * Activity read inside a Shark transaction, or metadata rows that are already loaded. Both paths
 * combine three parts. Process details come from ProcessConverter, header and variable-set
 * variables come from VariableValueConverter, and the activity details are built here. Those
 * details include translated name and description maps, assigned users resolved to ids through
 * UserIdCache, deadlines, and delegation replacements from ActivityService. The live path reads
 * deadlines from Shark's deadline administration and can override the state with the current
 * processing status. The metadata path takes deadlines and state straight from the rows.
 */
package com.valdador.pwfl.indexer.workflow.activity.converter.impl;

import com.talrarex.database.workflow.activities.ActivityAssignmentMeta;
import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.activities.ActivityDeadlineMeta;
import com.talrarex.database.workflow.activities.ActivityMeta;
import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.UserIdCache;
import com.valdador.pwfl.indexer.workflow.activity.converter.ActivityConverter;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityDetails;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.activitydeadline.model.ActivityDeadline;
import com.valdador.pwfl.indexer.workflow.activityreplacement.mode.ActivityReplacement;
import com.valdador.pwfl.indexer.workflow.process.converter.ProcessConverter;
import com.valdador.pwfl.indexer.workflow.user.model.UserModel;
import com.valdador.pwfl.indexer.workflow.variable.converter.VariableValueConverter;
import com.valdador.pwfl.indexer.workflow.variable.finder.model.ProcessVariables;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;
import com.valdador.pwfl.workflow.activity.ActivityTranslationService;
import com.valdador.pwfl.workflow.activity.ActivityTranslationTable;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.process.ProcessDefinition;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.DeadlineAdministration;
import org.enhydra.shark.api.common.DeadlineInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import static java.util.Collections.emptyList;
import static java.util.Objects.nonNull;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

@Component
@Transactional
@Provides(ActivityConverter.class)
public class ActivityConverterImpl implements ActivityConverter {
    @Autowired
    private ProcessConverter processConverter;
    @Autowired
    private UserIdCache userIdCache;
    @Autowired
    private ActivityTranslationService activityTranslationService;
    @Autowired
    private VariableValueConverter variableValueConverter;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * Passes changeStatus as false, so the model keeps the activity's own state.
     */
    @Override
    public ActivityModel convert(final Activity activity, final String indexingId, final Date indexingDate) {
        return convert(activity, indexingId, indexingDate, false);
    }

    @Override
    public ActivityModel convertFromMeta(ActivityMeta activityMeta, ProcessMeta processMeta, List<ActivityDataMeta> variablesMeta,
                                         List<ActivityDeadlineMeta> deadlineMeta, List<ActivityAssignmentMeta> assignmentMeta, String indexingId, Date indexingDate) {
        // The metadata path needs no Shark transaction, because the variables, deadlines and
        // assignments all come from the rows passed in.
        final ProcessVariables processVariables = variableValueConverter.buildActivityVariableValuesFromMeta(processMeta, activityMeta, variablesMeta);

        return ActivityModel.builder()
                .processDetails(processConverter.buildProcessDetailsFromMeta(processMeta))
                .activityDetails(buildActivityDetailsForMeta(activityMeta, processMeta, deadlineMeta, assignmentMeta))
                .headerVariables(processVariables.getHeaderVariables())
                .variableSetVariables(processVariables.getVariableSetVariables())
                .indexingId(indexingId)
                .indexingDate(indexingDate)
                .build();
    }

    @Override
    public ActivityModel convert(Activity activity, boolean changeStatus) {
        // Uses a null indexing id and stamps the model with the moment of conversion.
        return convert(activity, null, new Date(), changeStatus);
    }

    private ActivityModel convert(final Activity activity, final String indexingId, final Date indexingDate, boolean changeStatus) {
        // The whole build runs inside the doInSharkTransaction callback, and the transaction it
        // supplies is passed down to getDeadlines for the Shark deadline query.
        return transactionWrapper.doInSharkTransaction(sharkTransaction -> {
            final ProcessVariables processVariables = variableValueConverter.buildActivityVariableValues(activity);
            return ActivityModel.builder()
                    .processDetails(processConverter.buildProcessDetails(activity.getProcess()))
                    .activityDetails(buildActivityDetails(sharkTransaction, activity, changeStatus))
                    .headerVariables(processVariables.getHeaderVariables())
                    .variableSetVariables(processVariables.getVariableSetVariables())
                    .indexingId(indexingId)
                    .indexingDate(indexingDate)
                    .build();
        });
    }

    @Override
    public ActivityModel convert(final Activity activity) {
        // Uses a null indexing id, the current time and no status override.
        return convert(activity, null, new Date());
    }

    private ActivityDetails buildActivityDetails(final SharkTransaction sharkTransaction, final Activity activity, boolean changeStatus) {
        // Translations are looked up by package id, process definition id and activity definition
        // id together.
        ProcessDefinition processDefinition = activity.getProcess().getProcessDefinition();
        List<ActivityTranslationTable> translations = activityTranslationService.getByDefinitionId(
                processDefinition.getPackageId(), processDefinition.getProcessDefinitionId(), activity.getActivityDefinitionId());

        // endDate takes the time of the activity's last state change.
        return ActivityDetails.builder()
                .activityId(activity.getActivityId())
                .activityDefId(activity.getActivityDefinitionId())
                .name(getActivityNameTranslationMap(activity.getRawName(), translations))
                .description(getActivityDescriptionTranslationMap(activity.getRawDescription(), translations))
                .state(changeStatus ? getActivityState(activity.getState(), activity.getProcessId(), activity.getActivityId()) : activity.getState())
                .assignments(getAssignments(activity))
                .version(activity.getObjectVersion())
                .deadlines(getDeadlines(sharkTransaction, activity.getProcessId(), activity.getActivityId()))
                .activatedDate(activity.getActivatedTime())
                .endDate(activity.getLastStateTime())
                .replacements(getReplacements(activity.getActivityId()))
                .performer(activity.getPerformer())
                .build();
    }

    /**
     * Only ever upgrades to PROCESSING. If the status manager holds a current status for this
     * process and activity and its type maps to PROCESSING, the result is PROCESSING. If there is
     * no status, or its type is anything else, the activity's own state is returned unchanged. For
     * example, a stored running state combined with a current PROCESSING status yields PROCESSING.
     */
    private ActivityState getActivityState(ActivityState stateFromActivity, String processId, String activityId) {
        ActivityStatus activityStatus = ActivityStatusManagerExtended.getActivityCurrentStatus(processId, activityId);
        if (activityStatus == null) {
            return stateFromActivity;
        } else {
            ActivityStatusType activityStatusType = ActivityStatusType.createActivityStatus(activityStatus.getType());
            stateFromActivity = activityStatusType.equals(ActivityStatusType.PROCESSING) ? ActivityState.PROCESSING : stateFromActivity;
            return stateFromActivity;
        }
    }

    private ActivityDetails buildActivityDetailsForMeta(ActivityMeta activityMeta, ProcessMeta processMeta, List<ActivityDeadlineMeta> deadlineMeta, List<ActivityAssignmentMeta> assignmentMeta) {
        // Uses the same translation lookup as the live path, with the ids taken from the metadata.
        List<ActivityTranslationTable> translations = activityTranslationService.getByDefinitionId(processMeta.getPackageId(), processMeta.getProcessDefinitionId(), activityMeta.getActivityDefinitionId());

        // objectVersion is boxed into a Long, and the activated and last-state times are epoch
        // milliseconds wrapped in Date.
        return ActivityDetails.builder()
                .activityId(activityMeta.getActivityId())
                .activityDefId(activityMeta.getActivityDefinitionId())
                .name(getActivityNameTranslationMap(activityMeta.getName(), translations))
                .description(getActivityDescriptionTranslationMap(activityMeta.getDescription(), translations))
                .state(activityMeta.getActivityState())
                .assignments(getAssignmentsForMeta(activityMeta.getResourceId(), assignmentMeta))
                .version(new Long(activityMeta.getObjectVersion()))
                .deadlines(getDeadlinesFromMeta(deadlineMeta))
                .activatedDate(new Date(activityMeta.getActivatedTime()))
                .endDate(new Date(activityMeta.getLastStateTime()))
                .replacements(getReplacements(activityMeta.getActivityId()))
                .performer(activityMeta.getPerformer())
                .build();
    }

    /**
     * Builds a map from language to translated name, then adds the raw name under "key",
     * overriding any translation whose language is "key". For example, a German translation
     * "Genehmigen" and the raw name "approve" give {de=Genehmigen, key=approve}. Collectors.toMap
     * throws IllegalStateException if two translations share a language, and NullPointerException
     * if a name is null.
     */
    private Map<String, String> getActivityNameTranslationMap(final String keyValue, final List<ActivityTranslationTable> translations) {
        final Map<String, String> translationMap = translations.stream()
                .collect(toMap(ActivityTranslationTable::getLanguage, ActivityTranslationTable::getName));
        translationMap.put("key", keyValue);
        return translationMap;
    }

    private Map<String, String> getActivityDescriptionTranslationMap(final String keyValue, final List<ActivityTranslationTable> translations) {
        final Map<String, String> translationMap = translations.stream()
                .collect(toMap(ActivityTranslationTable::getLanguage, translation -> translation.getDescription() != null ? translation.getDescription() : ""));
        translationMap.put("key", keyValue);
        return translationMap;
    }

    /**
     * Returns the assigned users as the union of the activity's resource holder and its assignment
     * entries. Duplicates collapse only as far as UserModel equality treats them as equal, and the
     * order of the returned list is not specified.
     */
    private List<UserModel> getAssignments(final Activity activity) {

        UserModel userFromActivity = null;
        // Only a null resource id is skipped here, so an empty string would still produce a user.
        if (nonNull(activity.getResourceId())) {
            userFromActivity = UserModel.builder()
                    .userId(userIdCache.getUserIdByUsername(activity.getResourceId()))
                    .userName(activity.getResourceId())
                    .build();
        }
        // The cast means any Activity that is not an ActivityEntity throws ClassCastException.
        final Set<UserModel> usersFromAssignments = ((ActivityEntity) activity).getAssignments().stream()
                .map(activityAssignment -> UserModel.builder()
                        .userId(userIdCache.getUserIdByUsername(activityAssignment.getUserName()))
                        .userName(activityAssignment.getUserName())
                        .build())
                .collect(toSet());
        if (nonNull(userFromActivity)) {
            usersFromAssignments.add(userFromActivity);
        }
        return new ArrayList<>(usersFromAssignments);
    }

    private List<UserModel> getAssignmentsForMeta(String resourceId, List<ActivityAssignmentMeta> assignmentMetas) {
        UserModel userFromActivity = null;
        // isNotEmpty skips both a null and an empty resource id, unlike the null-only check on the
        // live path.
        if (isNotEmpty(resourceId)) {
            userFromActivity = UserModel.builder()
                    .userId(userIdCache.getUserIdByUsername(resourceId))
                    .userName(resourceId)
                    .build();
        }

        // For metadata rows, the user name of each assignment is taken from getResourceId.
        final Set<UserModel> usersFromAssignments = assignmentMetas.stream()
                .map(activityAssignmentMeta -> UserModel.builder()
                        .userId(userIdCache.getUserIdByUsername(activityAssignmentMeta.getResourceId()))
                        .userName(activityAssignmentMeta.getResourceId())
                        .build())
                .collect(toSet());
        if(nonNull(userFromActivity)) {
            usersFromAssignments.add(userFromActivity);
        }
        return new ArrayList<>(usersFromAssignments);
    }


    /**
     * Fetches the deadlines for one activity through Shark's admin interface using the caller's
     * transaction. If Shark throws BaseException, an empty list is returned instead, so the
     * conversion continues without deadlines rather than failing. Each DeadlineInfo becomes its
     * exception name plus its time limit, read as epoch milliseconds.
     */
    private List<ActivityDeadline> getDeadlines(SharkTransaction sharkTransaction, final String processId, final String activityId) {
        final List<ActivityDeadline> activityDeadlines = new LinkedList<>();
        final DeadlineAdministration deadlineAdministration;
        final DeadlineInfo[] deadlineInfo;
        try {
            deadlineAdministration = Shark.getInstance().getAdminInterface().getDeadlineAdministration();
            deadlineInfo = deadlineAdministration.getDeadlineInfo(sharkTransaction, processId, activityId);
        } catch (final BaseException e) {
            return emptyList();
        }
        for (final DeadlineInfo info : deadlineInfo) {
            activityDeadlines.add(new ActivityDeadline(info.exceptionName, new Date(info.timeLimit)));
        }
        return activityDeadlines;
    }

    private List<ActivityDeadline> getDeadlinesFromMeta(List<ActivityDeadlineMeta> deadlineMeta) {
        // Applies the same mapping as getDeadlines, but to preloaded rows, so no engine call or
        // exception handling is needed.
        return deadlineMeta.stream()
                .map((deadline) -> new ActivityDeadline(deadline.getExceptionName(), new Date(deadline.getTimeLimit())))
                .collect(Collectors.toList());
    }

    /**
     * For each delegation, resolves both the value from getUserId and the delegated user name to
     * ids through UserIdCache. The replacement keeps each name alongside its id together with the
     * transfer type. An activity with no delegations gets an empty list.
     */
    private List<ActivityReplacement> getReplacements(final String activityId) {
        final List<ActivityReplacement> activityReplacements = new LinkedList<>();
        final List<DelegatedActivity> delegatedActivities = activityService.getActivityDelegations(activityId);
        for (final DelegatedActivity delegatedActivity : delegatedActivities) {
            final Long userId = userIdCache.getUserIdByUsername(delegatedActivity.getUserId());
            final Long delegatedUserId = userIdCache.getUserIdByUsername(delegatedActivity.getDelegatedUser());
            activityReplacements.add(new ActivityReplacement(
                    userId, delegatedActivity.getUserId(), delegatedUserId, delegatedActivity.getDelegatedUser(), delegatedActivity.getTransferType()));
        }
        return activityReplacements;
    }

}
