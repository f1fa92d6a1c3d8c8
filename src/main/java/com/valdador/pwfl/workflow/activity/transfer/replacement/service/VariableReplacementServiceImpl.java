/*
 * Rewrites user references held in the string variables of a running process and one of its
 * activities, swapping any of the old users for the new one. The process's replacement mode sets
 * the scope. NONE does nothing, and SELECTED limits the work to the variables and user info types
 * configured as replacement records. Any other mode tries every UserInfoType on every variable not
 * in the ignore list. Both contexts are written back, and index synchronization is registered,
 * only when some value actually changed.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.service;

import com.talrarex.util.ProcessIndexesSynchronization;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.transfer.replacement.UserReplacementInfo;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.ReplacementType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.indexer.ProcessIndexingWrapper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class VariableReplacementServiceImpl implements VariableReplacementService {

    /**
     * Variables with exactly these names are never rewritten, whatever the mode or records say.
     */
    private static List<String> VARIABLES_TO_IGNORE = Arrays.asList("Initiator", "Action", "Transaction", "ActivityId", "ProccessId");

    @Autowired
    private ReplacementService replacementService;

    @Autowired
    private UserInfoCache userCache;

    @Autowired
    private CacheFactory cacheFactory;

    private PlusWorkflowCache<String, List<Replacement>> replacementCache;

    /**
     * Runs after injection because the load function needs replacementService. Entries expire 10
     * seconds after loading, so newly saved records take effect within that time.
     */
    @PostConstruct
    public void init() {
        DefaultCacheConfig<String, List<Replacement>> cacheConfig = DefaultCacheConfig.<String, List<Replacement>>builder()
                .expireAfterWrite(Duration.ofSeconds(10))
                .loadFunction(replacementService::findByProcessDefId)
                .build();

        this.replacementCache = cacheFactory.createCache(SystemCacheId.VARIABLE_REPLACEMENT_CACHE, cacheConfig);
    }

    @Override
    public void replace(String processId, String activityId, List<String> oldUsernames, String newUsername) throws ExecutionException {
        String processDefId = getProcessDefId(processId);
        // The DTO value must equal a ReplacementType constant name, otherwise valueOf throws
        // IllegalArgumentException.
        ReplacementType replacementType = ReplacementType.valueOf(replacementService.getReplacementType(processDefId).getValue());

        if (replacementType.equals(ReplacementType.NONE)) {
            return;
        }

        ProcessService processService = ServiceFactory.getProcessService();
        ActivityService activityService = ServiceFactory.getActivityService();

        boolean replaced = false;

        // Each old username is resolved through the user cache into first name, last name and
        // username, the forms that a variable value is matched against.
        List<UserReplacementInfo> oldUserInfoList = oldUsernames.stream()
                .map(username -> {
                    UserInfo userInfo = userCache.get(username);
                    return mapUserInfoToUserReplacementInfo(userInfo);
                })
                .collect(Collectors.toList());
        UserReplacementInfo newUserInfo = mapUserInfoToUserReplacementInfo(userCache.get(newUsername));
        // The records are fetched in every mode, although only SELECTED consults them.
        List<Replacement> replacements = replacementCache.get(processDefId);

        // Both contexts are maps that replaceForContext edits in place before they are written
        // back.
        Map<String, Object> processContext = processService.getProcessContext(processId);
        Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);

        if (replaceForContext(oldUserInfoList, newUserInfo, replacements, processContext, replacementType)) {
            replaced = true;
        }

        if (replaceForContext(oldUserInfoList, newUserInfo, replacements, activityContext, replacementType)) {
            replaced = true;
        }

        // Writes back both contexts when either one changed, then schedules index synchronization.
        if (replaced) {
            processService.setProcessContext(processId, processContext);
            activityService.setActivityContext(processId, activityId, activityContext);
            synchronizeIndexes(processId, activityId);
        }
    }

    private UserReplacementInfo mapUserInfoToUserReplacementInfo(UserInfo userInfo) {
        return UserReplacementInfo.builder()
                .firstName(userInfo.getFirstName())
                .lastName(userInfo.getLastName())
                .username(userInfo.getUserName())
                .build();
    }

    /**
     * The only write during iteration is a put on an existing key, which changes a value but not
     * the map's structure. Returns true when any value changed.
     */
    private Boolean replaceForContext(List<UserReplacementInfo> oldUserInfoList, UserReplacementInfo newUserInfo, List<Replacement> replacements, Map<String, Object> context, ReplacementType replacementType) {
        boolean replaced = false;
        for (Map.Entry<String, Object> entry : context.entrySet()) {
            String variableId = entry.getKey();
            Object objectValue = entry.getValue();
            // Values that are not strings, null included, are left untouched.
            if (shouldReplace(variableId, replacements, replacementType) && objectValue instanceof String) {
                String stringValue = (String) objectValue;
                List<UserInfoType> userInfoTypes = findReplacementTypes(variableId, replacements, replacementType);
                String replacedString = replace(oldUserInfoList, newUserInfo, userInfoTypes, stringValue);

                if (!replacedString.equals(stringValue)) {
                    context.put(variableId, replacedString);
                    replaced = true;
                }
            }
        }
        return replaced;
    }

    /**
     * Splitting with limit -1 keeps empty segments, trailing ones included, so they rejoin
     * unchanged. Example: with u1 an old username and u2 the new one, "u1;;x" becomes "u2;;x". The
     * first type, in list order, whose extracted old-user value equals the segment decides the
     * result.
     */
    private String replace(List<UserReplacementInfo> oldUserInfoList, UserReplacementInfo newUserInfo, List<UserInfoType> userInfoTypes, String stringValue) {
        return Stream.of(stringValue.split(";", -1))
                .map(singleStringValue -> {
                    for (UserInfoType userInfoType : userInfoTypes) {
                        boolean matches = oldUserInfoList.stream()
                                .map(userInfoType::extract)
                                .anyMatch(extracted -> StringUtils.isNotBlank(extracted) && extracted.equals(singleStringValue));

                        if (matches) {
                            // Returns the new user's value of the same type, e.g. a matched last
                            // name becomes the new user's last name.
                            return userInfoType.extract(newUserInfo);
                        }
                    }
                    return singleStringValue;
                })
                .collect(Collectors.joining(";"));
    }

    private Boolean shouldReplace(String variableId, List<Replacement> replacements, ReplacementType replacementType) {
        if (VARIABLES_TO_IGNORE.contains(variableId)) {
            return false;
        }

        return !findReplacementTypes(variableId, replacements, replacementType).isEmpty();
    }

    private List<UserInfoType> findReplacementTypes(String variableId, List<Replacement> replacements, ReplacementType replacementType) {
        // In SELECTED mode the types come from the records naming this variable, and no record
        // means the variable is skipped. Other modes try every UserInfoType.
        if (replacementType.equals(ReplacementType.SELECTED)) {
            return replacements.stream()
                .filter(replacement -> replacement.getVariableId().equals(variableId))
                .map(Replacement::getType)
                .collect(Collectors.toList());
        } else {
            return Arrays.asList(UserInfoType.values());
        }
    }

    private String getProcessDefId(String processId) {
        ProcessService processService = ServiceFactory.getProcessService();
        // Only the process definition id of the fetched process is used.
        ProcessDefinition processDefinition = processService.getProcess(processId, "processDefinition")
                .getProcessDefinition();

        return processDefinition.getProcessDefinitionId();
    }

    private void synchronizeIndexes(String processId, String activityId) {
        // Inside a Shark transaction this stores the changed activity under a key suffixed with
        // the process id. It then registers a synchronization for that process and requests
        // asynchronous reindexing.
        TransactionWrapper.get().doInSharkTransaction((TransactionWrapper.SharkRunnable) sharkTransaction -> {
            ExtendedSharkTransaction transaction = SharkTransactionInternalUtils.getAsExtendedSharkTransaction(sharkTransaction);
            transaction.addContextProperty(ProcessIndexesSynchronization.LAST_CHANGED_ACTIVITY + processId, activityId);
            transaction.addTransactionSynchronization(new ProcessIndexesSynchronization(processId));
            ProcessIndexingWrapper.get().appendIndexAsync(sharkTransaction, processId);
        });
    }
}
