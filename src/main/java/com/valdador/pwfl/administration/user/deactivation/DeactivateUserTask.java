/*
 * Runs a scheduled deactivation of one user, described by an uploaded JSON file. execute lets only
 * one run proceed at a time and runs the work inside a Hibernate transaction. internalExecute
 * parses the file into a DeactivationParamDto, puts the requested settings into an audit record,
 * converts the DTO into a Deactivation and passes it to userService.deactivateUser. The conversion
 * copies the process > participant > activity tree and turns assignee names into User or UserGroup
 * objects, using lookup caches that last for one run. Both success and failure are audited, and a
 * failure is logged and then rethrown.
 */
package com.valdador.pwfl.administration.user.deactivation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.DeactivationActivity;
import com.valdador.pwfl.administration.user.DeactivationParticipant;
import com.valdador.pwfl.administration.user.DeactivationProcess;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.customfile.ComponentFile;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@ScheduledTask
@Slf4j
public class DeactivateUserTask {

    @Autowired
    private UserService userService;
    @Autowired
    private UserGroupFinder userGroupFinder;
    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * Registers the task id, its message keys and a single FILE parameter; the inner create()
     * closes the parameter and the outer create() closes the task. The parameter id matches the
     * name of execute's argument.
     */
    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder.id("deactivate-user-task")
               .name("deactivate-user-task-name")
               .description("deactivate-user-task-desc")
               .parameter()
                    .id("deactivationDtoFile")
                    .name("deactivate-user-task-deactivationDtoFile-name")
                    .description("deactivate-user-task-deactivationDtoFile-desc")
                    .type(Types.FILE)
                    .create()
                .create();
    }

    public void execute(@Param ComponentFile deactivationDtoFile) {
        // Locking on the class object rather than on this makes runs wait for each other across
        // every instance in the JVM, so two deactivations never overlap.
        synchronized (DeactivateUserTask.class) {
            // The lambda does not use the session; internalExecute works only through the injected
            // services, inside the transaction the wrapper provides.
            transactionWrapper.doInHibernateTransaction(
                    (TransactionWrapper.HibernateRunnable) session -> internalExecute(deactivationDtoFile)
            );
        }
    }

    private void internalExecute(ComponentFile deactivationDtoFile) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DEACTIVATE_USER);

        // The placeholder keeps the error log readable when parsing fails before the real user
        // name is known.
        String targetUserName = "<unknown>";
        try {
            DeactivationParamDto deactivationParamDto = this.convertToDeactivationParamDto(deactivationDtoFile);
            targetUserName = deactivationParamDto.getUserName();

            // The audit params are attached before conversion and deactivation, so a failure
            // record still shows what was requested.
            auditBuilder.params(
                    this.buildAuditParams(deactivationParamDto)
            );

            Deactivation deactivation = this.convertToDeactivation(deactivationParamDto);
            this.userService.deactivateUser(deactivation);

            auditBuilder.buildSuccess().log();
        }
        catch (Exception e) {
            log.error("Failed to perform deactivation of user {}", targetUserName, e);
            auditBuilder.buildFailure().log();
            // Rethrowing the caught Exception is legal because nothing in the try block declares a
            // checked exception (@SneakyThrows hides the IOException). The caller therefore still
            // sees the failure after it has been audited.
            throw e;
        }
    }

    /**
     * Copies every requested setting into a flat map under fixed audit keys, and always marks the
     * run as scheduled. The process tree becomes one formatted string.
     */
    private Map<String, Object> buildAuditParams(DeactivationParamDto deactivation) {
        Map<String, Object> params = new HashMap<>();
        params.put("isScheduledDeactivation", true);
        params.put("deactivatedUsername", deactivation.getUserName());
        params.put("delegationUser", deactivation.getDelegationUser());
        params.put("notificationUser", deactivation.getNotificationUser());
        params.put("reportUser", deactivation.getReportUser());
        params.put("viewUser", deactivation.getViewUser());
        params.put("otherAcitivitiesUser", deactivation.getOtherActivitiesUser());
        params.put("favouriteSetsUser", deactivation.getFavouriteSetsUser());
        params.put("skipSubstitutions", deactivation.getSkipSubstitutions());
        params.put("skipNotifications", deactivation.getSkipNotifications());
        params.put("performConcurrently", deactivation.getPerformConcurrently());

        List<ProcessTypeParamDto> processes = deactivation.getProcesses();
        params.put("processAssignment", this.prepareProcessAssignmentField(processes));
        return params;
    }

    /**
     * Writes one "process > participant > activity > assignee" line per assignee, each ending with
     * two HTML breaks. Example: process P, participant A, activity X with assignments [u1, u2]
     * gives "P > A > X > u1</br></br>P > A > X > u2</br></br>". An activity with no assignments
     * adds nothing, and an empty process list gives "".
     */
    private String prepareProcessAssignmentField(List<ProcessTypeParamDto> processList) {
        StringBuilder builder = new StringBuilder();

        for (ProcessTypeParamDto processType : processList) {
            String processName = processType.getName();

            for (ParticipantParamDto participant : processType.getChildren()) {
                String participantName = participant.getName();

                for (ActivityTypeParamDto activityType : participant.getChildren()) {
                    String activityName = activityType.getName();

                    for (String assignment : activityType.getAssignments()) {
                        builder.append(processName).append(" > ");
                        builder.append(participantName).append(" > ");
                        builder.append(activityName).append(" > ");
                        builder.append(assignment).append("</br></br>");
                    }
                }
            }
        }

        return builder.toString();
    }

    @SneakyThrows
    protected DeactivationParamDto convertToDeactivationParamDto(ComponentFile deactivationDtoFile) {
        ObjectMapper objectMapper = new ObjectMapper();

        try (InputStream deactivationDtoStream = deactivationDtoFile.openInputStream()) {
            TypeReference<DeactivationParamDto> typeReference = new TypeReference<DeactivationParamDto>() {};
            return objectMapper.readValue(deactivationDtoStream, typeReference);
        }
    }

    /**
     * Builds the domain Deactivation, keeping the order of processes, participants and activities
     * from the DTO. It then resolves each named target user through userService.getUser and copies
     * the flags.
     */
    @Transactional
    protected Deactivation convertToDeactivation(DeactivationParamDto deactivationDto) {
        // These caches are shared by every activity in this conversion, so a user or group name
        // that repeats is fetched only once per run.
        Map<String, User> cachedUsers = new HashMap<>();
        Map<String, UserGroup> cachedGroups = new HashMap<>();

        List<DeactivationProcess> processes = new ArrayList<>();
        List<ProcessTypeParamDto> processesDto = deactivationDto.getProcesses();

        for (ProcessTypeParamDto processDto : processesDto) {
            List<DeactivationParticipant> participants = new ArrayList<>();
            List<ParticipantParamDto> participantsDto = processDto.getChildren();

            for (ParticipantParamDto participantDto : participantsDto) {
                List<DeactivationActivity> activities = new ArrayList<>();
                List<ActivityTypeParamDto> activitiesDto = participantDto.getChildren();

                for (ActivityTypeParamDto activityTypeDto : activitiesDto) {
                    activities.add(
                            this.getActivity(activityTypeDto, cachedUsers, cachedGroups)
                    );
                }

                participants.add(new DeactivationParticipant(
                        participantDto.getId(),
                        participantDto.getName(),
                        activities
                ));
            }

            processes.add(new DeactivationProcess(
                    processDto.getName(),
                    processDto.getProcessDefId(),
                    processDto.getDescription(),
                    processDto.getPackageId(),
                    participants
            ));
        }

        // The deactivated user is passed by name only, while the receiving users are looked up as
        // User objects below.
        Deactivation deactivation = Deactivation.create(deactivationDto.getUserName(), processes);
        deactivation.setSubstitutionUser(this.userService.getUser(deactivationDto.getDelegationUser()));
        deactivation.setNotificationUser(this.userService.getUser(deactivationDto.getNotificationUser()));
        deactivation.setReportUser(this.userService.getUser(deactivationDto.getReportUser()));
        deactivation.setViewUser(this.userService.getUser(deactivationDto.getViewUser()));
        deactivation.setOtherAcitivitiesUser(this.userService.getUser(deactivationDto.getOtherActivitiesUser()));
        deactivation.setFavouriteSetsUser(this.userService.getUser(deactivationDto.getFavouriteSetsUser()));
        deactivation.setSkipSubstitutions(deactivationDto.getSkipSubstitutions());
        deactivation.setSkipNotifications(deactivationDto.getSkipNotifications());
        // A null flag, for example from a builder-made DTO or an explicit JSON null, becomes
        // false.
        deactivation.setPerformConcurrently(
                BooleanUtils.toBooleanDefaultIfNull(deactivationDto.getPerformConcurrently(), false)
        );
        // Maps each extra transfer id to the user found by its value. Collectors.toMap throws
        // IllegalStateException if two entries share an id.
        deactivation.setExtraTransfers(
                deactivationDto.getExtraTransfers().stream().collect(Collectors.toMap(
                        ExtraTransferParamDto::getId,
                        item -> this.userService.getUser(item.getValue())
                ))
        );
        deactivation.setRunInBackground(false);

        return deactivation;
    }

    /**
     * Builds one activity. It then attaches either groups or users, depending on the group flag,
     * to the names in its assignments list.
     */
    private DeactivationActivity getActivity(ActivityTypeParamDto activityTypeDto,
                                             Map<String, User> cachedUsers,
                                             Map<String, UserGroup> cachedGroups) {
        DeactivationActivity activity = new DeactivationActivity(
                activityTypeDto.getName(),
                activityTypeDto.getActivityDefId(),
                activityTypeDto.isAssigned()
        );

        if (activityTypeDto.isGroup()) {
            for (String groupName : activityTypeDto.getAssignments()) {
                UserGroup group = cachedGroups.get(groupName);

                // On a cache miss the group is looked up by its name property. A name that matches
                // nothing is skipped without error, is not cached, and so is looked up again if it
                // appears later.
                if (group == null) {
                    group = this.userGroupFinder.findOneByProperty("name", groupName);
                    if (group != null) {
                        cachedGroups.put(group.getName(), group);
                    }
                    else {
                        continue;
                    }
                }


                activity.addGroup(group);
            }
        }
        else {
            // Users follow the same cache-then-lookup rule as groups, and unknown user names are
            // skipped.
            for (String username : activityTypeDto.getAssignments()) {
                User user = cachedUsers.get(username);

                if (user == null) {
                    user = this.userService.getUser(username);
                    if (user != null) {
                        cachedUsers.put(user.getUserName(), user);
                    }
                    else {
                        continue;
                    }
                }

                activity.addUser(user);
            }
        }

        return activity;
    }
}
