package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;

/**
 * What happens to a user's work when the user is deactivated: the processes, participants and
 * activities the user takes part in (through the roles of the user's positions) with the users and
 * groups taking them over, and the users receiving substitutions, notifications, reports, views,
 * favourite sets and the remaining activities.
 */
@Getter
@Setter
public class Deactivation {

    private final User user;
    private List<DeactivationProcess> processes;
    private User substitutionUser;
    private User notificationUser;
    private User reportUser;
    private User viewUser;
    private User otherAcitivitiesUser;
    private User favouriteSetsUser;
    /** Users taking over unassigned activities; when not set, getDefaultUsers computes them. */
    private List<User> users;
    private Boolean skipSubstitutions;
    private Boolean skipNotifications;
    private boolean performConcurrently;
    private Boolean runInBackground = Boolean.FALSE;
    /** Users chosen for the transfers that DeactivationHooks added, by transfer id. */
    private Map<String, User> extraTransfers = new HashMap<>();

    private Deactivation(User user, List<DeactivationProcess> processes) {
        this.user = user;
        this.processes = processes;
    }

    /**
     * The deactivation of the user with this name, with the processes, participants and activities
     * the user currently takes part in (no takeover users chosen yet).
     */
    public static Deactivation create(String userName) {
        User user = findUser(userName);
        return new Deactivation(user, getProcesses(user));
    }

    /**
     * The deactivation of the user with this name, with the given takeovers.
     */
    public static Deactivation create(String userName, List<DeactivationProcess> processes) {
        return new Deactivation(findUser(userName), processes);
    }

    private static User findUser(String userName) {
        // Inactive users too: the user is marked inactive before its current work is read.
        User user = SpringContext.getBean(UserService.class).getUser(userName, false);
        if (user == null) {
            throw new UserNotFoundException("User [" + userName + "] not found");
        }
        return user;
    }

    /**
     * Every process definition with a participant the user holds a role of, each with those
     * participants and the activities they perform; an activity is assigned when the user holds
     * open assignments of it.
     */
    private static List<DeactivationProcess> getProcesses(User user) {
        List<Role> roles = SpringContext.getBean(RoleFinder.class).findByUserName(user.getUserName());
        List<DeactivationProcess> result = new ArrayList<>();
        if (roles.isEmpty()) {
            return result;
        }
        ProcessService processService = SpringContext.getBean(ProcessService.class);
        AssignmentService assignmentService = SpringContext.getBean(AssignmentService.class);

        // The latest version of every process definition.
        for (ProcessType processType : processService.getAllProcessTypes(false)) {
            String processDefId = processType.getProcessDefId();
            String packageId = processType.getPackageId();
            Map<String, List<ActivityType>> roleActivityMap = null;
            List<DeactivationParticipant> participants = new ArrayList<>();
            for (WfParticipant participant : processService.getParticipantsFromProcess(processDefId)) {
                if (!holdsRole(roles, packageId, processDefId, participant.getId())) {
                    continue;
                }
                if (roleActivityMap == null) {
                    roleActivityMap = processService.getRoleActivityMap(processDefId);
                }
                List<DeactivationActivity> activities = new ArrayList<>();
                for (ActivityType activityType : getActivityTypes(participant, roleActivityMap)) {
                    boolean assigned = CollectionUtils.isNotEmpty(assignmentService.getAssignments(processDefId,
                            activityType.getId(), user.getUserName()));
                    activities.add(new DeactivationActivity(activityType.getName(), activityType.getId(), assigned));
                }
                participants.add(new DeactivationParticipant(participant.getId(), participant.getName(), activities));
            }
            if (!participants.isEmpty()) {
                result.add(new DeactivationProcess(processType.getName(), processDefId, processType.getDescription(),
                        packageId, participants));
            }
        }
        return result;
    }

    /**
     * A role of the process, or a package-level role (no process) of its package.
     */
    private static boolean holdsRole(List<Role> roles, String packageId, String processDefId, String participantId) {
        return roles.stream().anyMatch(role -> Objects.equals(role.getRoleId(), participantId)
                && Objects.equals(role.getPackageId(), packageId)
                && (role.getProcessDefId() == null || role.getProcessDefId().equals(processDefId)));
    }

    /**
     * The activities the participant performs; none when the map does not know it.
     */
    public static List<ActivityType> getActivityTypes(WfParticipant wfParticipant,
            Map<String, List<ActivityType>> roleActivityMap) {
        List<ActivityType> activityTypes = roleActivityMap.get(wfParticipant.getId());
        return activityTypes != null ? activityTypes : Collections.emptyList();
    }

    /**
     * The users set with setUsers; when none are set, the holders of the higher positions of the
     * deactivated user's positions (the user's supervisors, without the user).
     */
    public List<User> getDefaultUsers() {
        if (users != null) {
            return users;
        }
        Set<User> supervisors = new LinkedHashSet<>();
        if (user.getPositions() != null) {
            for (Position position : user.getPositions()) {
                Position higher = position.getHigherPosition();
                if (higher != null && higher.getUser() != null
                        && !higher.getUser().getUserName().equals(user.getUserName())) {
                    supervisors.add(higher.getUser());
                }
            }
        }
        return new ArrayList<>(supervisors);
    }

    public boolean isSkipSubstitutions() {
        return Boolean.TRUE.equals(skipSubstitutions);
    }

    public boolean isSkipNotifications() {
        return Boolean.TRUE.equals(skipNotifications);
    }
}
