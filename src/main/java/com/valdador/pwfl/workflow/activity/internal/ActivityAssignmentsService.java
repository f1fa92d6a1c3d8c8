/*
 * Builds display rows for the open activities of one process, all inside a single Shark
 * transaction. Assignments are fetched per activity for the running, suspended and not-started
 * states. For each activity, its translated name comes from an XPDL key built from the package,
 * the process definition and the activity definition. Its assignees' logins are also turned into
 * comma-joined full names. Any exception on the way is rethrown as a ServiceException carrying a
 * localized message.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.internal.dto.ActivityAssignmentDto;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ActivityAssignmentsService {

    /**
     * Injection is optional, so this field stays null when no UserInfoCache bean exists.
     */
    @Autowired(required = false)
    private UserInfoCache userInfoCache;
    @Autowired
    private MessageHelperBean messageHelperBean;

    public List<ActivityAssignmentDto> getActivityAssignments(String processId, boolean readOnly) {
        // The readOnly flag is handed to TransactionWrapper together with the lambda that does all
        // the Shark calls.
        return TransactionWrapper.get().doInSharkTransaction(sharkTransaction -> {
            try {
                // Only assignments whose activity is in one of these three open states are
                // returned, grouped by activity id.
                Map<String, WfAssignment[]> wfAssignmentsMap = SharkFunctions.getWfAssignments(sharkTransaction, processId,
                        new String[]{"open.running", "open.not_running.suspended", "open.not_running.not_started"});

                // The package is resolved once from the requested processId and reused for every
                // activity's name key.
                PackageDetailsKey packageDetailsKey = XpdlPackageManager.getInstance().getPackageKeyByProcessId(processId);
                String packageId = packageDetailsKey.getPackageId();
                I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());

                List<ActivityAssignmentDto> activityAssignmentDtos = new ArrayList<>();
                for (String activityId : wfAssignmentsMap.keySet()) {
                    WfAssignment[] wfAssignments = wfAssignmentsMap.get(activityId);
                    // The first assignment stands for its activity: it supplies the activity
                    // object here and the accepted status below.
                    WfActivity wfActivity = wfAssignments[0].activity(sharkTransaction);

                    // The process definition is looked up from the activity's own container rather
                    // than from the requested processId.
                    String realProcessId = wfActivity.container(sharkTransaction).key(sharkTransaction);
                    String realProcessDefId = SharkFunctions.getProcessDefId(sharkTransaction, realProcessId);
                    String activityDefId = SharkFunctions.getActivityDefId(sharkTransaction, realProcessId, activityId);

                    List<String> assigneesLogins = getAssignees(wfAssignments, sharkTransaction);
                    // Names are joined with a bare comma. For example, two logins give "Full
                    // A,Full B", and a login that cannot be found adds an empty part, as in "Full
                    // A,".
                    String assigneesFullNames = assigneesLogins.stream()
                            .map(this::getAssigneeFullName)
                            .collect(Collectors.joining(","));

                    ActivityAssignmentDto activityAssignmentDto = ActivityAssignmentDto.builder()
                            .activityId(activityId)
                            .activityName(xpdl.getString(XpdlKey.forPackage(packageId).forProcess(realProcessDefId).forActivity(activityDefId).getKey()))
                            .assignDate(wfActivity.last_state_time(sharkTransaction).getTime())
                            .assigned(wfAssignments[0].get_accepted_status(sharkTransaction))
                            .assignees(assigneesFullNames)
                            .assigneesLogins(assigneesLogins)
                            .build();

                    activityAssignmentDtos.add(activityAssignmentDto);
                }

                return activityAssignmentDtos;
            } catch (Exception e) {
                // ServiceExceptions thrown by getAssignees are also caught here and wrapped once
                // more under the general message.
                throw new ServiceException(messageHelperBean.getMessage("Blad_podczas_pobierania_przypisan"), e);
            }
        }, readOnly);
    }

    /**
     * Returns one login per assignment, in array order. The checked BaseException is wrapped
     * because a stream lambda cannot throw it.
     */
    private List<String> getAssignees(WfAssignment[] wfAssignments, SharkTransaction sharkTransaction) {
        return Arrays.stream(wfAssignments)
                .map(wfAssignment -> {
                    try {
                        return wfAssignment.assignee(sharkTransaction).resource_key(sharkTransaction);
                    } catch (BaseException e) {
                        throw new ServiceException(messageHelperBean.getMessage("Blad_podczas_pobierania_loginu_uzytkownika_przypisanego_do_zadania"), e);
                    }
                }).toList();
    }

    /**
     * In simulation a fixed display name is returned without any lookup. An unknown user yields an
     * empty string rather than an error.
     */
    private String getAssigneeFullName(final String userName) {
        if (SimulationUtils.isInSimulation()) {
            return "Administrator PlusWorkflow";
        }
        try {
            return userInfoCache.get(userName).getFullName();
        } catch (UserNotFoundException e) {
            return "";
        }
    }

}
