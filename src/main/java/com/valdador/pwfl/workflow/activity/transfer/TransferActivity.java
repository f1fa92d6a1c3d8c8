/*
 * Reassigns a Shark workflow activity by aborting it, starting a copy from it, and assigning the
 * copy to new users and their substitutes, and in per-user mode also to untouched earlier holders.
 * Each instance handles one transfer. A constructor validates the input, autowires the instance
 * and picks whole-activity mode, where the new users take over from every holder, or per-user
 * mode, where each old user maps to its own replacements. transfer() makes the copy inside a Shark
 * transaction wrapping a Hibernate one, optionally rewrites user variables, then calls the
 * AssignmentHook. The holder list and the recipient set are fields filled by the copy step and
 * read by the later steps.
 */
package com.valdador.pwfl.workflow.activity.transfer;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.VariableReplacementService;
import com.valdador.pwfl.workflow.assignment.AssignmentHook;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.assignment.TransferType;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

@Slf4j
public class TransferActivity {

    @Autowired
    private AssignmentService assignmentService;
    @Autowired
    private SubstitutionService substitutionService;
    @Autowired
    private QueryExecutor queryExecutor;
    @Autowired
    private VariableReplacementService variableReplacementService;
    @Autowired
    private RoleFinder roleFinder;
    @Autowired
    private ProcessService processService;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private HookRegistry hookRegistry;
    @Autowired
    private TransactionWrapper transactionWrapper;

    private final String processId;
    private final String activityId;
    /**
     * True in whole-activity mode; the two constructors that delegate set it back to false after
     * the base constructor has set it to true.
     */
    private boolean rewriteAllUsers;
    /**
     * In per-user mode this is the union of all target sets, so its size counts distinct targets
     * across every mapping.
     */
    private final Set<String> newUsers;

    /**
     * First element in the iteration order of newUsers: the initial user of the copy, and the
     * variable-replacement target in whole-activity mode.
     */
    private final String defaultNewUser;
    private final boolean replaceVariables;

    /**
     * Old user to new users; stays empty in whole-activity mode, and in the map constructor it is
     * the caller's map itself rather than a copy.
     */
    private Map<String, Set<String>> transfers = new HashMap<>();

    /**
     * Logins holding the original activity, loaded before it is aborted; a user absent from this
     * list counts as newly added.
     */
    private List<String> currentAssignmentsLogins = new ArrayList<>();
    /**
     * Users who gained the activity without already holding it, plus successfully assigned
     * substitutes; handed to the AssignmentHook.
     */
    private Set<String> emailNotificationsRecipients = new HashSet<>();

    /**
     * Targets are flattened in map and set iteration order into a LinkedHashSet, so duplicates
     * collapse: {a:[x,y], b:[y,z]} gives newUsers [x,y,z] and default user x. An empty map, or one
     * holding only empty sets, fails the base constructor's notEmpty assertion.
     */
    public TransferActivity(String processId, String activityId, Map<String, Set<String>> transfers, boolean replaceVariables) {
        this(processId, activityId, transfers.values().stream().flatMap(Set::stream).collect(Collectors.<String, Set<String>>toCollection(LinkedHashSet::new)), replaceVariables);
        this.transfers = transfers;
        rewriteAllUsers = false;
    }

    /**
     * The old user is checked only after the base constructor has validated the other arguments
     * and autowired the instance.
     */
    public TransferActivity(String processId, String activityId, String oldUserName, Set<String> newUsers, boolean replaceVariables) {
        this(processId, activityId, newUsers, replaceVariables);
        Assert.notNull(oldUserName, "OldUserName not specified.");
        transfers.put(oldUserName, newUsers);
        rewriteAllUsers = false;
    }

    public TransferActivity(String processId, String activityId, Set<String> newUsers, boolean replaceVariables) {
        Assert.hasText(processId, "ProcessId not specified.");
        Assert.hasText(activityId, "ActivityId not specified.");
        Assert.notEmpty(newUsers, "New users not specified.");

        // Instances are created with new rather than by Spring, so without this call the
        // @Autowired fields stay null.
        SpringContext.getInstance().getAutowireCapableBeanFactory().autowireBean(this);
        this.processId = processId;
        this.activityId = activityId;
        this.newUsers = newUsers;
        defaultNewUser = new ArrayList<>(newUsers).get(0);
        this.replaceVariables = replaceVariables;
        rewriteAllUsers = true;
    }

    /**
     * Runs inside a Shark transaction nested around a Hibernate transaction. A failure is logged
     * and rethrown, so neither transaction commits.
     */
    public void transfer() {
        if (rewriteAllUsers) {
            log.info("Transfer activity {} to {}", activityId, String.join(",", newUsers));
        }else{
            log.info("Transfer activity {}", activityId);
            transfers.forEach((oldUser, newUsers) -> log.info("From user {} to users {}", oldUser, String.join(",", newUsers)));
        }
        transactionWrapper.doInSharkTransaction((TransactionWrapper.SharkRunnable) sharkTransaction ->
                transactionWrapper.doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                    try {
                        String createdActivityId = transfer(sharkTransaction);
                        try {
                            if (replaceVariables) {
                                replaceVariables(createdActivityId);
                            }
                        } catch (ExecutionException e) {
                            log.error("Błąd podczas zmiany przypisania zmiennych do danych o użytkowniku", e);
                        }
                        hookRegistry.invoke(AssignmentHook.class)
                                .assignmentTransferred(processId, createdActivityId, emailNotificationsRecipients);
                    } catch (Exception e) {
                        log.error("Wystąpił błąd podczas zmiany użytkownika ", e);
                        throw new RuntimeException(e);
                    }
                })
        );
    }

    private String transfer(SharkTransaction st) {
        try {
            // This local shadows the injected activityService field and comes from ServiceFactory
            // instead.
            ActivityService activityService = ServiceFactory.getActivityService();

            // Read before the abort below; the copy step compares targets against this list to
            // decide who is new.
            currentAssignmentsLogins = activityService.getAssignments(processId, activityId);

            WfActivity currentActivity = SharkFunctions
                .GetWfActivity(st, SharkUtils.getExecutionAdministration(), processId, activityId);

            String currentActivityState = currentActivity.state(st);
            // Only the exact state closed.completed is refused; every other state, including other
            // closed states, goes on to abort and copy.
            if (currentActivityState.compareTo("closed.completed") == 0) {
                throw new Exception("Obecne zadanie jest już zamknięte.");
            }

            logActivityState(currentActivityState);

            log.info("Zawieszanie obecnego zadania");
            currentActivity.abort(st);
            log.info("Tworzenie kopii zadania");
            return startActivityAndResolveAssignments(st);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String startActivityAndResolveAssignments(SharkTransaction st) throws Exception {
        String activityDefId = Shark.getInstance().getAdminInterface().getAdminMisc()
                .getActivityDefinitionId(st, processId, activityId);

        ExecutionAdministration executionAdministration = SharkUtils.getExecutionAdministration();

        WfActivity previousWfActivity = executionAdministration.getActivity(st, processId, activityId);
        // The context is read from the original before the copy exists and is written onto the
        // copy right after it starts.
        Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);

        // previousWfActivity is passed as the activity the copy starts from, and defaultNewUser as
        // its initial user.
        String createdActivityId = executionAdministration.startActivityFrom(
                st, processId, activityId, activityDefId, defaultNewUser, new WfActivity[]{previousWfActivity});
        activityService.setActivityContext(processId, createdActivityId, activityContext);

        log.info("Identyfikator utworzonego zadania: " + createdActivityId);

        // Whole-activity mode: each new user is assigned, and one who was not a holder becomes a
        // recipient and gets a MOVE record from every holder. Holders [a,b] with new users [b,c]
        // give b no records, and give c the records a to c and b to c.
        if (rewriteAllUsers) {
            newUsers.forEach(newUserLogin ->{
                try {
                    assignmentService.assignActivityToUser(processId, createdActivityId, newUserLogin);
                } catch (Exception e) {
                    log.error("Błąd podczas przypisywania zadania "+createdActivityId+ "do użytkownika "+newUserLogin, e);
                    // Returning from the lambda skips only this user; the loop goes on with the
                    // next one.
                    return;
                }
                if (!currentAssignmentsLogins.contains(newUserLogin)) {
                    log.info(
                            "Użytkownik {} nie miał przypisanego zadania, więc utworzone zostaną wpisy o przepisaniu.",
                            newUserLogin);
                    emailNotificationsRecipients.add(newUserLogin);
                    currentAssignmentsLogins.forEach(assignment -> createDelegatedActivity(createdActivityId, assignment,
                            newUserLogin, TransferType.MOVE));
                }
                log.info("Zadanie zostało przeniesione z wszystkich użytkowników na użytkownika {}", newUserLogin);
            });
        }else{
            // Per-user mode: holders that are neither a source nor a target of any mapping keep
            // the activity on the copy.
            for (String assignment : currentAssignmentsLogins) {
                if (isNotNewOrOldUser(assignment)) {
                    try{
                        assignmentService.assignActivityToUser(processId, createdActivityId, assignment);
                    }catch(Exception e){
                        log.error("Błąd podczas przypisywania nowego zadania " + createdActivityId + "do użytkownika " + assignment +" który był przypisany do starego zadania", e);
                    }
                }
            }
            // Each target is assigned, and one who was not a holder gets a MOVE record from its
            // own old user. Holders [a,b] with {a:[c]} keep b, drop a, and add c with the record a
            // to c.
            transfers.forEach((oldUser, newUsers) ->{
                newUsers.forEach(newUserLogin ->{
                    try {
                        assignmentService.assignActivityToUser(processId, createdActivityId, newUserLogin);
                    } catch (Exception e) {
                        log.error("Błąd podczas przypisywania zadania " +createdActivityId + "do nowego użytkownika " + newUserLogin, e);
                        return;
                    }
                    if (!currentAssignmentsLogins.contains(newUserLogin)) {
                        emailNotificationsRecipients.add(newUserLogin);
                        createDelegatedActivity(createdActivityId, oldUser, newUserLogin, TransferType.MOVE);
                        log.info("Zadanie zostało przeniesione z użytkownika {} na użytkownika {}", oldUser, newUserLogin);
                    }
                });
            });
            // Only per-user mode moves earlier delegation records onto the copy.
            rewriteDelegatedActivitiesInfo(createdActivityId);
        }

        handleNewUserSubstitutions(createdActivityId);

        return createdActivityId;
    }

    private void logActivityState(String currentActivityState) {
        if (currentActivityState.compareTo("open.running") == 0) {
            log.info("Przenoszone zadanie jest otwarte");
        } else {
            log.info("Przenoszone zadanie oczekuje na otwarcie");
        }
    }

    /**
     * Delegation records on the original activity whose delegated user is an untouched holder get
     * the copy's id; records of sources and targets stay on the original. With no holders the
     * method returns before querying.
     */
    private void rewriteDelegatedActivitiesInfo(String createdActivityId) {
        if (CollectionUtils.isEmpty(currentAssignmentsLogins)) {
            return;
        }

        CustomService<DelegatedActivity, Long> delegatedService = ServiceFactory.getCustomService(DelegatedActivity.class, Long.class);
        DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class);
        dc.add(Restrictions.eq("activityId", activityId));
        dc.add(Restrictions.in("delegatedUser", currentAssignmentsLogins));

        List<DelegatedActivity> delegatedActivities = delegatedService.findByCriteria(dc);
        delegatedActivities.forEach(delegatedActivity -> {
            if (isNotNewOrOldUser(delegatedActivity.getDelegatedUser())) {
                delegatedActivity.setActivityId(createdActivityId);
            }
        });
    }

    /**
     * True when the user is neither a target nor a mapped source; in whole-activity mode transfers
     * is empty, so only targets are excluded.
     */
    private boolean isNotNewOrOldUser(String user) {
        return !newUsers.contains(user) && !transfers.containsKey(user);
    }

    /**
     * Finds the role for the original activity's definition, then looks up the substitutes of each
     * new user for this process definition and role. A substitute who was not a holder is
     * assigned. Only if that succeeds does the substitute become a recipient and get a
     * SUBSTITUTION record from that new user.
     */
    private void handleNewUserSubstitutions(String createdActivityId)
            throws Exception, BaseException {

        Activity activity = activityService.getActivity(processId, activityId);

        com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId, "processDefinition");
        String packageId = process.getProcessDefinition().getPackageId();
        String processDefId = process.getProcessDefinition().getProcessDefinitionId();
        Role role = roleFinder.findByActivity(packageId, processDefId, activity.getActivityDefinitionId());

        newUsers.forEach(newUserLogin ->{
            List<User> substituteUsers = substitutionService.getSubstituteUsersForProcessType(newUserLogin, processDefId, role);
            for (User substitute : substituteUsers) {
                String substituteUser = substitute.getUserName();
                if (!currentAssignmentsLogins.contains(substituteUser)) {
                    try {
                        assignmentService.assignActivityToUser(processId, createdActivityId, substituteUser);
                        emailNotificationsRecipients.add(substituteUser);
                    } catch (Exception e) {
                        log.error("Błąd podczas przypisywania zadania " + createdActivityId +" do użytkownika "+ substituteUser, e);
                        continue;
                    }
                    createDelegatedActivity(createdActivityId, newUserLogin, substituteUser, TransferType.SUBSTITUTION);
                    log.info("Zadanie zostało przypisane również do zastępcy użytkownika: [{}]", substituteUser);
                }
            }
        });

    }

    /**
     * The parameter shadows the activityId field, so the record is saved against the id passed in,
     * which callers give as the copy's.
     */
    private void createDelegatedActivity(String activityId, String fromUser, String toUser, TransferType transferType) {
        queryExecutor.save(new DelegatedActivity(activityId, fromUser, toUser, transferType));
    }

    /**
     * Whole-activity mode maps all earlier holders to defaultNewUser; per-user mode maps each old
     * user to the first element of its own set, so {a:[x]} replaces a with x.
     */
    public void replaceVariables(String activityId) throws ExecutionException {
        if (rewriteAllUsers){
            replaceVariables(activityId, new ArrayList(currentAssignmentsLogins), defaultNewUser);
        }else{
            transfers.forEach((oldUser, newUsers)->replaceVariables(activityId, Arrays.asList(oldUser), (String) new ArrayList(newUsers).get(0)));
        }
    }

    // Variables are replaced only when the activity goes to a single new user
    @SneakyThrows
    private void replaceVariables(String activityId, List<String> oldAssignmens, String newAssignment) {
        // newUsers is the union across all mappings, so {a:[x], b:[y]} has two users and skips
        // both replacements, while {a:[x], b:[x]} replaces a and b with x.
        if (newUsers.size() == 1) {
            variableReplacementService.replace(processId, activityId, oldAssignmens, newAssignment);
        }
    }
}
