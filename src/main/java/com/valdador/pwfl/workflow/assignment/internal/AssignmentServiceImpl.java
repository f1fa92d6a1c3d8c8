/*
 * Moves workflow task assignments from one user to other users or to group members, and answers
 * queries about which user holds which assignment. Nearly every public transfer variant ends in
 * transferToUsersAndReturnAssignments or in the thread-pooled transferToUsersConcurrently. Both
 * collect the old user's assignments, either from a supplied map or from a native SQL query, tag
 * each target user DEACTIVATION, look up each target's substitutes for the process type once, and
 * then call the private transfer once per assignment. That transfer resumes a suspended activity,
 * moves it to the not started state, creates Shark engine assignments for the targets and their
 * substitutes, saves a DelegatedActivity row per hand-off, restores suspension, deletes the old
 * user's assignment and fires AssignmentHook. The concurrent path groups assignments by process id
 * and runs each group in its own Hibernate and Shark transaction on a pool thread, and chains that
 * group's hook calls on a second pool.
 */
package com.valdador.pwfl.workflow.assignment.internal;

import static com.valdador.pwfl.workflow.assignment.TransferType.DEACTIVATION;
import static com.valdador.pwfl.workflow.assignment.TransferType.SUBSTITUTION;
import static java.util.stream.Collectors.toConcurrentMap;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.DeactivationAssignmentContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.support.EntityScroll;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.NamedThreadFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.assignment.AssignmentHook;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.assignment.TransferExecutionResult;
import com.valdador.pwfl.workflow.assignment.TransferType;
import com.valdador.pwfl.workflow.assignment.UserAssignmentDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.working.ObjectFactory;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.ScrollMode;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(AssignmentService.class)
public class AssignmentServiceImpl implements AssignmentService {
    private static final Logger log = LoggerFactory.getLogger(AssignmentServiceImpl.class);

    /**
     * Compared with the assignment's stored state: when equal, transfer skips forcing NOT_STARTED
     * and checks existing assignments against preloaded per-user lists instead of asking the
     * engine; a null state never matches.
     */
    private static final Long ACTIVITY_NOT_STARTED_STATUS_NUMBER = 1000003L;

    @Autowired
    private QueryExecutor qu;
    @Autowired
    private UserFinder userFinder;
    @Autowired
    private ActivityService as;
    @Autowired
    private SubstitutionService ss;
    @Autowired
    private SharkTransactionManager sharkTransactionManager;
    @Autowired
    private HookRegistry hookRegistry;
    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * Engine factory used to create resources and assignments, fetched once from the engine
     * singleton at construction and reused by every call.
     */
    private ObjectFactory sharkObjectFactory;

    public AssignmentServiceImpl() {
        sharkObjectFactory = SharkEngineManager.getInstance().getObjectFactory();
    }

    @Override
    @Transactional
    public void transferAllToUser(String oldUser, String newUser) {
        // Null process and activity definition ids mean no filter in the query, so every
        // assignment of oldUser is moved.
        this.transferToUser(null, null, oldUser, newUser);
    }

    @Override
    @Transactional
    public List<Map<String, Object>> transferAllToUsersAndReturnAssignments(String oldUser, String newUser) {
        // Returns the moved assignments as maps; with no preloaded map given, they are read from
        // the database.
        return this.transferToUsersAndReturnAssignemnts(null, null, oldUser, Arrays.asList(newUser));
    }

    @Override
    @Transactional
    public List<Map<String, Object>> transferAllToUsersAndReturnAssignments(String oldUser, String newUser, Map<String, List<UserAssignmentDto>> assignments) {
        // Uses the caller's preloaded map instead of querying; oldUser must be a key in it,
        // because a missing key yields an empty list and nothing is moved.
        return transferToUsersAndReturnAssignments(null, null, oldUser, Arrays.asList(newUser), assignments, false, false);
    }

    @Override
    @Transactional
    public void transferAllToUsers(String oldUser, List<String> newUsers) {
        this.transferToUsers(null, null, oldUser, newUsers);
    }

    @Override
    @Transactional
    public void transferAllToGroup(String oldUser, String newGroup) throws GroupNotFoundException {
        // The single group is wrapped in a list; its members are resolved later in
        // transferToGroups.
        this.transferAllToGroups(oldUser, Arrays.asList(newGroup));
    }

    @Override
    @Transactional
    public void transferAllToGroups(String oldUser, List<String> newGroups) throws GroupNotFoundException {
        this.transferToGroups(null, null, oldUser, newGroups);
    }

    @Override
    @Transactional
    public void transferToGroup(String processDefId, String activityDefId, String oldUser, String newGroup) {
        this.transferToGroups(processDefId, activityDefId, oldUser, Arrays.asList(newGroup));
    }

    @Override
    @Transactional
    public void transferToGroups(String processDefId, String activityDefId, String oldUser, List<String> newGroups) {
        // Substitutions and notifications are both enabled on this path.
        transferToGroups(processDefId, activityDefId, oldUser, newGroups, false, false);
    }

    @Override
    @Transactional
    public void transferToGroups(String processDefId, String activityDefId, String oldUser, List<String> newGroups,
            boolean skipSubstitutions, boolean skipNotifications) {
        // Group members are resolved to user names here, so the transfer itself only ever sees
        // users.
        List<String> users = userFinder.findUserNamesByGroups(newGroups);
        // Removing oldUser keeps the task from being reassigned to its current holder when that
        // user is in a target group, and it lets transfer delete the old assignment, which it
        // skips when oldUser is among the targets.
        users.remove(oldUser);
        // allAssignments is null, so the assignments are loaded by query with the given definition
        // filters.
        this.transferToUsersAndReturnAssignments(processDefId, activityDefId, oldUser, users, null, skipSubstitutions,
                skipNotifications);
    }

    @Override
    @Transactional
    public void transferToUser(String processDefId, String activityDefId, String oldUser, String newUser) {
        this.transferToUsers(processDefId, activityDefId, oldUser, Arrays.asList(newUser));
    }

    @Override
    @Transactional
    public void transferToUsers(final String processDefId, final String activityDefId, final String oldUser,
            final List<String> newUsers) {
        // The returned assignment maps are discarded.
        this.transferToUsersAndReturnAssignemnts(processDefId, activityDefId, oldUser, newUsers);
    }

    @Override
    @Transactional
    public List<Map<String, Object>> transferToUsersAndReturnAssignemnts(final String processDefId, final String activityDefId,
            final String oldUser, final List<String> newUsers) {
        // Passing null for the assignments map makes getAssignmentsForUser run the native query.
        return this.transferToUsersAndReturnAssignments(processDefId, activityDefId, oldUser, newUsers, null, false, false);
    }

    @Override
    @Transactional
    public List<Map<String, Object>> transferToUsersAndReturnAssignments(final String processDefId, final String activityDefId,
            final String oldUser, final List<String> newUsers, final Map<String, List<UserAssignmentDto>> allAssignments,
            boolean skipSubstitutions, boolean skipNotifications) {
        try {
            // The whole batch runs in one Shark transaction; an exception on any assignment ends
            // the loop and surfaces as ServiceException.
            SharkTransactionTemplate tx = new SharkTransactionTemplate();

            List<Map<String, Object>> assignments = tx.execute(new SharkTransactionCallback<List<Map<String, Object>>>() {

                public List<Map<String, Object>> doInSharkTransaction(SharkTransaction st, TransactionStatus status) throws Exception {
                    // Either filters the supplied map in memory or runs the native query, applying
                    // the same definition filters.
                    List<UserAssignmentDto> assignments = getAssignmentsForUser(allAssignments, processDefId, activityDefId, oldUser);
                    log.info("Number of all assignments to transfer from userName " + oldUser + ": " + assignments.size());

                    // distinct() is required because toMap throws IllegalStateException on
                    // duplicate keys; every direct target is tagged DEACTIVATION, while
                    // substitutes are tagged SUBSTITUTION later inside transfer. Example: [b, c,
                    // b] becomes {b=DEACTIVATION, c=DEACTIVATION}.
                    Map<String, TransferType> usersToAssign = newUsers.stream().distinct()
                            .collect(toMap(
                                    Function.identity(),
                                    v -> DEACTIVATION));

                    // Substitutes are looked up once per target rather than once per assignment;
                    // transfer reads this map by target name, so it needs a key for every key of
                    // usersToAssign.
                    Map<String, List<String>> substituteUserNamesAllUsers = new HashMap<>();
                    for (String userName : usersToAssign.keySet()) {
                        List<String> substituteUserNames = ss.getSubstituteUsersForProcessType(userName, processDefId)
                                .stream().map(User::getUserName).collect(Collectors.toList());
                        substituteUserNamesAllUsers.put(userName, substituteUserNames);
                    }

                    for (UserAssignmentDto assignment : assignments) {
                        log.info(" Transferring activities from userName " + oldUser);
                        AssignmentTransferProperties assignmentTransferProperties = new AssignmentTransferProperties(oldUser, usersToAssign, assignment,
                                skipSubstitutions, skipNotifications);
                        // A null TransferExecution makes transfer fire the hook directly in this
                        // thread instead of queueing it.
                        transfer(st, null, assignmentTransferProperties, substituteUserNamesAllUsers, allAssignments);
                    }

                    // Returns the assignments that were selected for transfer, converted to maps,
                    // whether or not transfer returned early for some of them.
                    return UserAssignmentDto.convertToMap(assignments);
                }
            });

            return assignments;
        } catch (Exception e) {
            throw new ServiceException("Nie udało się przepisać zadań", e);
        }
    }

    @Override
    public TransferExecutionResult transferToUsersConcurrently(final String processDefId, final String activityDefId,
            final String oldUser, final List<String> newUsers, final Map<String, List<UserAssignmentDto>> allAssignments,
            boolean skipSubstitutions, boolean skipNotifications,
            BiConsumer<String, List<UserAssignmentDto>> onTransferredAssignments) {
        log.info("Creating thread pools for assignments transfer");

        // Each call builds two fixed pools of ten named threads and shuts both down in the finally
        // block, so pools are never shared between calls.
        ExecutorService assignmentTransferExecutorService = Executors
                .newFixedThreadPool(10, new NamedThreadFactory("assignment-transfer"));
        ExecutorService hookExecutorService = Executors.newFixedThreadPool(10, new NamedThreadFactory("assignment-hook"));

        log.info("Thread pools for assignments transfer created");

        try {
            List<UserAssignmentDto> assignments = getAssignmentsForUser(allAssignments, processDefId, activityDefId, oldUser);

            // A concurrent map because pool threads read it; toConcurrentMap also throws on
            // duplicate keys, hence distinct().
            ConcurrentMap<String, TransferType> usersToAssign = newUsers.stream().distinct()
                    .collect(toConcurrentMap(Function.identity(), v -> DEACTIVATION));

            ConcurrentMap<String, List<String>> substituteUserNamesAllUsers = new ConcurrentHashMap<>(usersToAssign.size());
            for (String userName : usersToAssign.keySet()) {
                List<String> substituteUserNames = ss.getSubstituteUsersForProcessType(userName, processDefId)
                        .stream().map(User::getUserName).collect(Collectors.toList());
                // Each substitute list is copied into a CopyOnWriteArrayList because worker
                // threads stream these lists at the same time.
                substituteUserNamesAllUsers.put(userName, new CopyOnWriteArrayList<>(substituteUserNames));
            }

            log.info("Number of all assignments to transfer from userName " + oldUser + ": " + assignments.size());
            // Grouping by process id puts all assignments of one process into one task and one
            // transaction, so within this call no two threads work on the same process.
            Map<String, List<UserAssignmentDto>> processIdToAssignmentsMap = assignments.stream()
                    .collect(Collectors.groupingBy(UserAssignmentDto::getProcessId));
            log.info("Number of processId assignment packs to transfer: {}", processIdToAssignmentsMap.size());

            List<TransferExecution> transferExecutions = new ArrayList<>(processIdToAssignmentsMap.size());

            // Only the calling thread updates this counter and the failure list, in the wait loop
            // below.
            long successfulTransfers = 0L;
            List<String> failedProcessIdAssignmentTransfers = new ArrayList<>();

            // The deactivation context is read here, on the calling thread, and reinstated around
            // each worker's work with withNewContext so the transfer code there sees the same
            // context.
            Optional<DeactivationAssignmentContext> deactivationAssignmentContext = DeactivationAssignmentContext.LOCAL.currentOptional();

            processIdToAssignmentsMap.forEach((processId, processAssignments) -> {
                TransferExecution transferExecution = new TransferExecution(processId, hookExecutorService);
                // The callable returns null, so its future completes with null or fails with the
                // thrown exception wrapped in ExecutionException.
                transferExecution.setTransferFuture(assignmentTransferExecutorService.submit(() -> {
                    if (deactivationAssignmentContext.isPresent()) {
                        DeactivationAssignmentContext.LOCAL.withNewContext(
                                deactivationAssignmentContext.get()
                        ).execute((context) -> {
                            transferInThread(oldUser, allAssignments, skipSubstitutions, skipNotifications, onTransferredAssignments, usersToAssign,
                                    substituteUserNamesAllUsers, processId, processAssignments, transferExecution);
                        });
                    } else {
                        transferInThread(oldUser, allAssignments, skipSubstitutions, skipNotifications, onTransferredAssignments, usersToAssign,
                                substituteUserNamesAllUsers, processId, processAssignments, transferExecution);
                    }

                    return null;
                }));
                // forEach runs on the calling thread, so a plain ArrayList is enough for
                // collecting executions.
                transferExecutions.add(transferExecution);
            });

            // Waits for each group in list order; a group counts as successful only if its
            // transfer and its hook chain both finish without exception. Example: three groups
            // where the second group's hook throws give successfulTransfers 2 and a failure list
            // holding the second process id.
            for (TransferExecution transferExecution : transferExecutions) {
                try {
                    // A worker-side exception from the transfer or the callback arrives here as
                    // ExecutionException and marks the group failed.
                    transferExecution.getTransferFuture().get();
                    if (transferExecution.getHookFuture().isPresent()) {
                        // Each hook task waits on its predecessor after running, so a failure in
                        // any hook of this group makes this get throw.
                        Future<?> hookFuture = transferExecution.getHookFuture().get();
                        hookFuture.get();
                    }

                    successfulTransfers++;
                } catch (Exception e) {
                    // The failure is recorded by process id and the loop goes on, so one failing
                    // process does not stop the remaining groups from being awaited and counted.
                    failedProcessIdAssignmentTransfers.add(transferExecution.getProcessId());
                    log.warn("Failed to perform transfer execution for processId {}", transferExecution.getProcessId(), e);
                }
            }

            log.info("Number of successful processId assignment transfers: {}", successfulTransfers);
            log.info("Number of failed processId assignment transfers: {}", failedProcessIdAssignmentTransfers.size());

            return new TransferExecutionResult(successfulTransfers, failedProcessIdAssignmentTransfers);
        } catch (Exception e) {
            // Reached for failures before or outside the per-group waits, such as the substitute
            // lookup or the assignment query.
            throw new ServiceException("Nie udało się przepisać zadań", e);
        } finally {
            // shutdown accepts no new tasks but lets submitted ones finish; on the normal path
            // every future has already been awaited here.
            assignmentTransferExecutorService.shutdown();
            hookExecutorService.shutdown();
        }
    }

    /**
     * Runs on a pool thread: opens a Hibernate transaction with a Shark transaction inside it,
     * transfers every assignment of one process in that Shark transaction, then calls the callback
     * with the process id and its assignments while both transactions are still open.
     */
    private void transferInThread(final String oldUser, final Map<String, List<UserAssignmentDto>> allAssignments,
            boolean skipSubstitutions, boolean skipNotifications,
            BiConsumer<String, List<UserAssignmentDto>> onTransferredAssignments, ConcurrentMap<String, TransferType> usersToAssign,
            ConcurrentMap<String, List<String>> substituteUserNamesAllUsers, String processId,
            List<UserAssignmentDto> processAssignments, TransferExecution transferExecution) {
        log.info("Starting transfer of assignments of processId {}", processId);

        transactionWrapper.doInSneakyHibernateTransaction(session -> {
            transactionWrapper.doInSneakySharkTransaction(st -> {
                for (UserAssignmentDto assignment : processAssignments) {
                    log.info("Transferring activities from userName " + oldUser);
                    AssignmentTransferProperties assignmentTransferProperties = new AssignmentTransferProperties(oldUser,
                            usersToAssign, assignment, skipSubstitutions, skipNotifications);
                    // Passing the TransferExecution makes transfer queue its hook call on the hook
                    // pool instead of running it here.
                    transfer(st, transferExecution, assignmentTransferProperties, substituteUserNamesAllUsers, allAssignments);
                }

                onTransferredAssignments.accept(processId, processAssignments);
            });
        });
    }

    /**
     * Without a preloaded map it runs the native query; with one it filters oldUser's list using
     * the same rule as the SQL, where an activity definition id only counts when a process
     * definition id is given. Example: blank processDefId with activityDefId A keeps every
     * assignment.
     */
    private List<UserAssignmentDto> getAssignmentsForUser(Map<String, List<UserAssignmentDto>> allAssignments,
            String processDefId, String activityDefId, String oldUser) {
        if (allAssignments == null) {
            return UserAssignmentDto.convertToDto(getAssignments(processDefId, activityDefId, oldUser));
        }
        List<UserAssignmentDto> list = allAssignments.get(oldUser);
        if (list == null) {
            // A fresh mutable list is returned when oldUser has no entry, so callers get zero
            // assignments rather than null.
            return new ArrayList<>();
        }
        // Filtering collects into a new list, so the caller's map and lists are left as they were.
        return list.stream()
                .filter(assignment -> {
                    if (StringUtils.isNotBlank(processDefId)) {
                        if (StringUtils.isNotBlank(activityDefId)) {
                            return assignment.getProcessDefId().equals(processDefId) && assignment.getActivityDefId().equals(activityDefId);
                        }
                        return assignment.getProcessDefId().equals(processDefId);
                    }
                    return true;
                }).collect(toList());
    }

    /**
     * Builds the map of users to assign, extended with their substitutes.
     */
    private Map<String, TransferType> getUsersToAssign(String oldUser, List<String> newUsers, TransferType transferType, String processDefId) {
        // Every direct target gets the caller's transferType here, whereas the bulk paths always
        // use DEACTIVATION.
        Map<String, TransferType> usersToAssign = newUsers.stream().distinct()
                .collect(toMap(
                        Function.identity(),
                        v -> transferType));

        return applySubstitutions(oldUser, usersToAssign, processDefId);
    }

    /**
     * Merges each target's substitutes, tagged SUBSTITUTION, with the targets; the targets are put
     * last so a user who is both a target and another target's substitute keeps the target's own
     * transfer type. Example: targets {b=X, c=X} where c substitutes for b give {b=X, c=X}.
     */
    private Map<String, TransferType> applySubstitutions(String oldUser, Map<String, TransferType> newUsers, String processDefId) {
        Map<String, TransferType> users = new HashMap<>();

        newUsers.keySet().forEach(userName -> {

            Map<String, TransferType> substitutes = ss.getSubstituteUsersForProcessType(userName, processDefId)
                    .stream()
                    .collect(Collectors.toMap(User::getUserName, v -> SUBSTITUTION));

            log.info("Użytkownik {} posiada zastępcców {}, do których również będzie przepisane zadanie", oldUser, String.join(",", substitutes.keySet()));

            users.putAll(substitutes);
        });

        users.putAll(newUsers);

        return users;
    }

    /**
     * Moves one explicitly identified activity instead of querying a user's assignments; the
     * target map already holds the targets' substitutes from getUsersToAssign, and a substitutes
     * map is also built for every key, including those substitutes.
     */
    @Override
    @Transactional
    public void transferActivityToUsers(final String processDefId, final String processId, final String activityId,
            final String oldUser, final List<String> newUsers, TransferType transferType) {
        try {
            SharkTransactionTemplate tx = new SharkTransactionTemplate();

            tx.execute(new SharkTransactionCallbackWithoutResult() {

                @Override
                public void doInSharkTransactionWithoutResult(SharkTransaction st, TransactionStatus status) throws Exception {
                    Map<String, TransferType> usersToAssign = getUsersToAssign(oldUser, newUsers, transferType, processDefId);

                    // Only ids are set, so the state is null: transfer reads the live activity
                    // state, and initialStatusNotStarted is always false on this path.
                    UserAssignmentDto assignment = new UserAssignmentDto();
                    assignment.setActivityId(activityId);
                    assignment.setProcessId(processId);

                    Map<String, List<String>> substituteUserNamesAllUsers = new HashMap<>();
                    for (String userName : usersToAssign.keySet()) {
                        List<String> substituteUserNames = ss.getSubstituteUsersForProcessType(userName, processDefId)
                                .stream().map(User::getUserName).collect(Collectors.toList());
                        substituteUserNamesAllUsers.put(userName, substituteUserNames);
                    }

                    AssignmentTransferProperties assignmentTransferProperties = new AssignmentTransferProperties(oldUser, usersToAssign, assignment);
                    // A null allUsersAssignments makes isNotAssigned ask the engine directly for
                    // every user.
                    transfer(st, null, assignmentTransferProperties, substituteUserNamesAllUsers, null);
                }
            });
        } catch (Exception e) {
            // The error message lists process id, activity id, old user and all targets so the
            // failing call can be identified.
            StringBuilder sb = new StringBuilder();
            sb.append("Nie udało się przepisać zadania. Parametry:\t").append(" processId:\t").append(processId).append(" activityId:\t")
                    .append(activityId).append(" aktualny użytkownik\t").append(oldUser).append(" nowy użytkownik\t")
                    .append(StringUtils.join(newUsers.toArray(), ", "));
            throw new ServiceException(sb.toString(), e);
        }
    }

    /**
     * Creates an engine assignment only if the user's resource holds none for this activity; no
     * DelegatedActivity row is written and no hook is fired here.
     */
    @Override
    @SharkTransactional
    public void assignActivityToUser(String processId, String activityId, String userName) throws Exception {
        SharkTransaction st = sharkTransactionManager.getSharkTransaction();

        // getResource creates a resource when none exists for userName, so an unknown user name
        // gets a new resource.
        WfResourceInternal resource = getResource(st, userName);
        if (isNotAssigned(st, processId, activityId, resource, null, null)) {
            WfActivityInternal activity = SharkUtilities.getActivity(st, processId, activityId);
            log.info("Przypisano zadanie: " + activityId + " do użytkownika: " + userName);
            sharkObjectFactory.createAssignment(st, activity, resource);
        }
    }

    /**
     * The check goes through getResource, so it can also create a resource for a user name that
     * has none yet.
     */
    @SharkTransactional
    @Override
    public boolean isAssignedToUser(String processId, String activityId, String userName) {
        SharkTransaction st = sharkTransactionManager.getSharkTransaction();

        try {
            WfResourceInternal resource = getResource(st, userName);
            return !isNotAssigned(st, processId, activityId, resource, null, null);
        } catch (Exception e) {
            throw new ServiceException("Błąd przy sprawdzeniu przypisania zadania " + activityId + " użytkownikowi " + userName
                    + " w procesie " + processId + ".", e);
        }
    }

    /**
     * Moves one assignment: resumes a suspended activity, forces NOT_STARTED unless the stored
     * state already equals ACTIVITY_NOT_STARTED_STATUS_NUMBER, assigns every target and, unless
     * skipped, each target's substitutes, then restores suspension, removes oldUser's assignment
     * and notifies the hook.
     */
    private void transfer(SharkTransaction st, TransferExecution nullableTransferExecution,
            AssignmentTransferProperties assignmentTransferProperties, Map<String, List<String>> substituteUsersAllUsers,
            Map<String, List<UserAssignmentDto>> allUsersAssignments) throws Exception {
        String activityId = assignmentTransferProperties.getAssignment().getActivityId();
        String processId = assignmentTransferProperties.getAssignment().getProcessId();
        // The stored state is converted with Long.valueOf; null means it was not loaded and must
        // be read from the engine.
        Long state = assignmentTransferProperties.getAssignment().getState() == null ?
                null :
                Long.valueOf(assignmentTransferProperties.getAssignment().getState());
        boolean wasSuspended;

        if (state != null) {
            wasSuspended = tryUnsuspendActivity(processId, activityId, state);
        } else {
            wasSuspended = tryUnsuspendActivity(processId, activityId);
        }

        // The activity object is fetched once and reused for every assignment created below.
        WfActivityInternal activity = SharkUtilities.getActivity(st, processId, activityId);

        boolean initialStatusNotStarted = ACTIVITY_NOT_STARTED_STATUS_NUMBER.equals(state);
        // the activity has to be in the not started state before it is transferred
        if (!initialStatusNotStarted && !as.changeStateIfPossible(processId, activityId, ActivityState.NOT_STARTED)) {
            // When the activity cannot reach NOT_STARTED, it is put back to SUSPENDED if it was
            // resumed above, and nothing else happens: no users are added, the old assignment
            // stays and no hook runs.
            if (wasSuspended) {
                as.changeStateIfPossible(processId, activityId, ActivityState.SUSPENDED);
            }
            return;
        }

        // Recipients start as the direct targets; substitutes are added only when substitution
        // runs.
        Set<String> emailNotificationsRecipients = new HashSet<>();
        emailNotificationsRecipients.addAll(assignmentTransferProperties.getNewUsers().keySet());

        // Tracks users already given the task in this call, so each user is assigned at most once
        // even when a user is both a target and another target's substitute; a repeat only gets a
        // DelegatedActivity row.
        Set<String> usersAfterTransfer = new HashSet<>();
        String oldUser = assignmentTransferProperties.getOldUser();
        for (String newUser : assignmentTransferProperties.getNewUsers().keySet()) {
            TransferType transferType = assignmentTransferProperties.getNewUsers().get(newUser);
            if (!usersAfterTransfer.contains(newUser)) {
                log.info("Przekazywanie zadania: " + activityId + " od użytkownika: " + oldUser + " do użytkownika: " + newUser);
                // With the not-started flag the preloaded map decides whether an assignment
                // already exists; otherwise null makes isNotAssigned ask the engine.
                if (!initialStatusNotStarted) {
                    transfer(processId, activityId, activity, oldUser, newUser, st, transferType, null);
                } else {
                    transfer(processId, activityId, activity, oldUser, newUser, st, transferType, allUsersAssignments);
                }

                if (!assignmentTransferProperties.isSkipSubstitutions()) {
                    // transfer to the substitutes of the new user
                    Map<String, TransferType> substituteUsers = substituteUsersAllUsers.get(newUser)
                            .stream()
                            .collect(Collectors.toMap(Function.identity(), v -> SUBSTITUTION));

                    // Example: targets b and c where c substitutes for b and b is visited first: c
                    // is assigned here as SUBSTITUTION from b; when the outer loop reaches c it
                    // only records a DelegatedActivity from oldUser to c.
                    for (Entry<String, TransferType> entry : substituteUsers.entrySet()) {
                        String user = entry.getKey();
                        TransferType userTransferType = entry.getValue();

                        if (!usersAfterTransfer.contains(user)) {
                            if (!initialStatusNotStarted) {
                                transfer(processId, activityId, activity, newUser, user, st, userTransferType, null);
                            } else {
                                String activityDefId = assignmentTransferProperties.getAssignment().getActivityDefId();
                                // Loads the current assignments of all of newUser's substitutes
                                // for this activity definition, so isNotAssigned can check the
                                // substitute without asking the engine.
                                Map<String, List<UserAssignmentDto>> substUsersAssignments = getAllUserAssignments(substituteUsers.keySet(),
                                        Collections.singleton(activityDefId));
                                transfer(processId, activityId, activity, newUser, user, st, userTransferType, substUsersAssignments);
                            }

                            // Marks the substitute as handled so neither the outer loop nor
                            // another target's substitute list assigns them again.
                            usersAfterTransfer.add(user);
                        } else {
                            // A user listed as their own substitute gets no self-delegation row.
                            if (!StringUtils.equals(newUser, user)) {
                                addDelegatedActivity(activityId, newUser, user, userTransferType);
                            }
                        }
                    }
                    // All substitutes are notified, including those already handled earlier in
                    // this call.
                    emailNotificationsRecipients.addAll(substituteUsers.keySet());
                }
            } else if (!StringUtils.equals(oldUser, newUser)) {
                // A target already given the task as someone's substitute is not assigned again
                // but still gets a delegation row from oldUser.
                addDelegatedActivity(activityId, oldUser, newUser, transferType);
            }

            usersAfterTransfer.add(newUser);
        }

        // When re-suspending fails the method stops here: the new assignments stay, but oldUser
        // keeps the assignment and no hook runs.
        if (wasSuspended && !as.changeStateIfPossible(processId, activityId, ActivityState.SUSPENDED)) {
            return;
        }

        // oldUser's assignment is deleted only when there is at least one target and oldUser is
        // not one of them; an empty target map leaves it in place.
        if (!assignmentTransferProperties.getNewUsers().isEmpty()
                && !assignmentTransferProperties.getNewUsers().keySet().contains(assignmentTransferProperties.getOldUser())) {
            deleteSharkAssigmentForUser(assignmentTransferProperties.getOldUser(), processId, activityId, st);
        }

        if (!assignmentTransferProperties.isSkipNotifications()) {
            // A TransferExecution is present only on the concurrent path, where the hook call is
            // queued on the hook pool and chained; otherwise the hook runs directly.
            if (nullableTransferExecution != null) {
                // Captured on the worker thread and reinstated on the hook thread, which otherwise
                // would run the hook without this context.
                Optional<DeactivationAssignmentContext> deactivationAssignmentContext = DeactivationAssignmentContext.LOCAL.currentOptional();
                nullableTransferExecution.scheduleHookExecution(() -> {
                    if (deactivationAssignmentContext.isPresent()) {
                        DeactivationAssignmentContext.LOCAL.withNewContext(
                                deactivationAssignmentContext.get()
                        ).execute((context) -> {
                            hookRegistry.invoke(AssignmentHook.class).assignmentTransferred(processId, activityId, emailNotificationsRecipients);
                        });
                    } else {
                        hookRegistry.invoke(AssignmentHook.class).assignmentTransferred(processId, activityId, emailNotificationsRecipients);
                    }
                });
            } else {
                hookRegistry.invoke(AssignmentHook.class).assignmentTransferred(processId, activityId, emailNotificationsRecipients);
            }
        }
    }

    /**
     * Reads the live activity and returns true whenever it was SUSPENDED, whether or not the
     * change to RUNNING succeeded, because the result of changeStateIfPossible is not checked.
     */
    private boolean tryUnsuspendActivity(String processId, String activityId) {
        Activity act = as.getActivity(processId, activityId);
        if (act.getState() == ActivityState.SUSPENDED) {
            as.changeStateIfPossible(processId, activityId, ActivityState.RUNNING);
            return true;
        }
        return false;
    }

    /**
     * Returns true if the activity was suspended and has been switched to running.
     */
    private boolean tryUnsuspendActivity(String processId, String activityId, Long activityState) {
        // Uses the state carried by the assignment instead of reading the activity from the
        // engine.
        if (activityState == ActivityState.SUSPENDED.getStateNumber()) {
            as.changeStateIfPossible(processId, activityId, ActivityState.RUNNING);
            return true;
        }
        return false;
    }

    /**
     * Deletes shark associations from assigmentstable
     */
    private void deleteSharkAssigmentForUser(String userName, String processId, String activityId, SharkTransaction st) throws Exception {
        // A missing assignment is simply skipped.
        try {
            WfAssignmentInternal assigment = SharkUtilities.getAssignment(st, processId, activityId, userName);
            if (assigment != null) {
                assigment.delete(st);
            }
        } catch (BaseException be) {
            // a BaseException caused by a NullPointerException is ignored
            if (be.getCause() != null && be.getCause() instanceof NullPointerException) {
                // do nothing
            } else {
                // Any other BaseException is logged and rethrown, which aborts the surrounding
                // transfer.
                log.error("Błąd przy próbie usunięcia przypisania użytkownika [{}] do zadania [{}] z procesu [{}] : ", userName, activityId, processId,
                        be);
                throw be;
            }
        }
    }

    /**
     * Creates the engine assignment only when newUser does not hold one yet, then records a
     * DelegatedActivity unless source and target are the same user; the record is written even
     * when the assignment already existed.
     */
    private void transfer(String processId, String activityId, WfActivityInternal activity, String oldUser, String newUser,
            SharkTransaction st, TransferType transferType, Map<String, List<UserAssignmentDto>> allUsersAssignments) throws Exception {
        WfResourceInternal resource = getResource(st, newUser);
        if (isNotAssigned(st, processId, activityId, resource, allUsersAssignments, newUser)) {
            sharkObjectFactory.createAssignment(st, activity, resource);
        }
        if (!StringUtils.equals(oldUser, newUser)) {
            addDelegatedActivity(activityId, oldUser, newUser, transferType);
        }
    }

    /**
     * Looks the resource up by user name and creates it on demand, so callers always get a
     * resource back.
     */
    private WfResourceInternal getResource(SharkTransaction st, String userName) throws BaseException {
        WfResourceInternal resource = SharkUtilities.getResource(st, userName);
        if (resource == null) {
            resource = sharkObjectFactory.createResource(st, userName);
        }
        return resource;
    }

    /**
     * With no preloaded map it asks the engine through the resource and treats a
     * NullPointerException from that lookup as not assigned; with a map it matches username's list
     * on both activity id and process id. Example: map {c=[(act1, proc1)]} checking act1 in proc2
     * for c returns true.
     */
    private boolean isNotAssigned(SharkTransaction st, String processId, String activityId, WfResourceInternal resource,
            Map<String, List<UserAssignmentDto>> allUsersAssignments, String username) throws Exception {
        if (allUsersAssignments == null) {
            try {
                WfAssignmentInternal assignment = resource.getAssignment(st, processId, activityId);
                return assignment == null;
            } catch (NullPointerException npe) {
                return true;
            }
        }
        List<UserAssignmentDto> userAssignments = allUsersAssignments.get(username);
        // A user with no entry in the map counts as not assigned.
        return userAssignments == null || userAssignments.stream().noneMatch(a -> a.getActivityId().equals(activityId) && a.getProcessId().equals(processId));
    }

    /**
     * Each hand-off becomes a separate persisted DelegatedActivity row.
     */
    private void addDelegatedActivity(String aid, String oldUser, String newUser, TransferType transferType) {
        DelegatedActivity da = new DelegatedActivity(aid, oldUser, newUser, transferType);
        qu.save(da);
    }

    @Override
    @Transactional
    public List<Map<String, Object>> getAssignments(String processDefId, String activityDefId, String userName) {
        // The query's filter clauses depend on which ids are non-blank; setParameters binds
        // parameters under exactly the same conditions so every named parameter gets a value.
        String query = buildQuery(processDefId, activityDefId, userName);

        log.trace(query);

        SQLQuery sql = qu.createSQLQuery(query);
        addScalars(sql);
        setParameters(sql, processDefId, activityDefId, userName);

        // Each row becomes a map keyed by the scalar aliases declared in addScalars.
        sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        return sql.list();
    }

    @Override
    @Transactional
    public long getAssignmentsCount(String processDefId, String activityDefId, String userName) {
        String query = buildCountQuery(processDefId, activityDefId, userName);

        log.trace(query);

        SQLQuery sql = qu.createSQLQuery(query);
        // Only the aliased count column is declared, so the single result is a Long.
        sql.addScalar("cnt", StandardBasicTypes.LONG);
        setParameters(sql, processDefId, activityDefId, userName);

        sql.setResultTransformer(Criteria.ROOT_ENTITY);
        // With ROOT_ENTITY and one scalar, uniqueResult returns that Long, which is unboxed here.
        return (long) sql.uniqueResult();
    }

    @Override
    @Transactional
    public Map<String, List<UserAssignmentDto>> getAllUserAssignments(Set<String> allUsers, Set<String> allActivitiesDefId) {
        if (allUsers.size() == 0 || allActivitiesDefId.size() == 0) {
            return new HashMap<>();
        }
        String query = buildQueryForAllUsers();

        log.trace(query);

        SQLQuery sql = qu.createSQLQuery(query);
        addScalars(sql);
        // These columns exist only in the all-users query and let each row carry its definition
        // ids and owner.
        sql.addScalar("processdefinitionid", StandardBasicTypes.STRING);
        sql.addScalar("activitydefinitionid", StandardBasicTypes.STRING);
        sql.addScalar("resourceid", StandardBasicTypes.STRING);
        sql.setParameterList("user", allUsers);
        sql.setParameterList("activitydefinitionid", allActivitiesDefId);

        sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        // A large fetch size and ignored second-level cache suit reading many rows once in a
        // forward pass.
        sql.setFetchSize(10000);
        sql.setCacheMode(CacheMode.IGNORE);

        Map<String, List<UserAssignmentDto>> assignments = new HashMap<>();
        // The forward-only scroll streams rows instead of loading the whole result;
        // try-with-resources closes the scroll even when conversion throws.
        try (EntityScroll<Map<String, Object>> entityScroll = new EntityScroll<Map<String, Object>>(sql.scroll(ScrollMode.FORWARD_ONLY));) {
            for (Map<String, Object> map : entityScroll) {
                UserAssignmentDto userAssignment = UserAssignmentDto.convertToDto(map);
                // User names are interned so that the many rows of one user share a single key
                // string.
                assignments.computeIfAbsent(internSafely(userAssignment.getUsername()), a -> new ArrayList<>()).add(userAssignment);
            }
        }
        return assignments;
    }

    /**
     * Interns non-null strings and passes null through unchanged.
     */
    private static String internSafely(String nullableString) {
        return nullableString != null ? nullableString.intern() : null;
    }

    @Override
    @Transactional
    public int getAssignmentsCount(String userName) {
        String query = buildCountQuery(userName);

        log.trace(query);

        SQLQuery sql = qu.createSQLQuery(query);
        sql.setParameter("user", userName);
        // The count is read from the first row and converted through its string form, so any
        // numeric type the driver returns is accepted.
        return Integer.valueOf(sql.list().get(0).toString());
    }

    /**
     * Binds user always, processDefId only when non-blank, and activityDefId only when both are
     * non-blank, matching the clauses built by the query builders.
     */
    private void setParameters(SQLQuery sql, String processDefId, String activityDefId, String userName) {
        sql.setParameter("user", userName);
        if (StringUtils.isNotBlank(processDefId)) {
            sql.setParameter("processDefId", processDefId);
            if (StringUtils.isNotBlank(activityDefId)) {
                sql.setParameter("activityDefId", activityDefId);
            }
        }
    }

    /**
     * Declares column types for the shared result columns; state comes back as BigDecimal and the
     * version column name depends on the database in use.
     */
    private void addScalars(SQLQuery sql) {
        sql.addScalar("activity", StandardBasicTypes.LONG);
        sql.addScalar("activityid", StandardBasicTypes.STRING);
        sql.addScalar("activityprocessid", StandardBasicTypes.STRING);
        sql.addScalar("activityprocessdefname", StandardBasicTypes.STRING);
        sql.addScalar("isaccepted", StandardBasicTypes.INTEGER);
        sql.addScalar("state", StandardBasicTypes.BIG_DECIMAL);
        sql.addScalar(NativeDatabase.getSharkObjectVersionColumnName(), StandardBasicTypes.INTEGER);
    }

    /**
     * Joins assignments to processes, process definitions and activities; the id column used in
     * two joins comes from SharkUtils, and all filter values are passed as named parameters.
     */
    private String buildQuery(String processDefId, String activityDefId, String userName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ast.activity,ast.activityid,ast.activityprocessid,ast.activityprocessdefname, ");
        sb.append("a.state,ast.isaccepted,ast.");
        sb.append(NativeDatabase.getSharkObjectVersionColumnName());
        sb.append(" from assignmentstable ast ");
        sb.append("join processes p on p.id=ast.activityprocessid ");
        sb.append("join processdefinitions pd on pd." + SharkUtils.getSharkIdColumn() + "=p.processdefinition ");
        sb.append("join activities a on a." + SharkUtils.getSharkIdColumn() + "=ast.activity ");
        sb.append("where ast.resourceid=:user ");
        if (StringUtils.isNotBlank(processDefId)) {
            sb.append(" and pd.processdefinitionid=:processDefId ");
            if (StringUtils.isNotBlank(activityDefId)) {
                sb.append(" and a.activitydefinitionid=:activityDefId ");
            }
        }
        return sb.toString();
    }

    /**
     * Uses the same joins and filters as buildQuery so the count matches the rows getAssignments
     * would return.
     */
    private String buildCountQuery(String processDefId, String activityDefId, String userName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) as cnt ");
        sb.append("from assignmentstable ast ");
        sb.append("join processes p on p.id=ast.activityprocessid ");
        sb.append("join processdefinitions pd on pd." + SharkUtils.getSharkIdColumn() + "=p.processdefinition ");
        sb.append("join activities a on a." + SharkUtils.getSharkIdColumn() + "=ast.activity ");
        sb.append("where ast.resourceid=:user ");
        if (StringUtils.isNotBlank(processDefId)) {
            sb.append(" and pd.processdefinitionid=:processDefId ");
            if (StringUtils.isNotBlank(activityDefId)) {
                sb.append(" and a.activitydefinitionid=:activityDefId ");
            }
        }
        return sb.toString();
    }

    /**
     * Filters with IN lists on both user and activity definition id, which getAllUserAssignments
     * binds with setParameterList.
     */
    private String buildQueryForAllUsers() {
        StringBuilder sb = new StringBuilder();
        sb.append("select ast.activity,ast.activityid,ast.activityprocessid,ast.activityprocessdefname, ");
        sb.append("a.state,ast.isaccepted, ast.resourceid, ast.");
        sb.append(NativeDatabase.getSharkObjectVersionColumnName());
        sb.append(", pd.processdefinitionid, a.activitydefinitionid");
        sb.append(" from assignmentstable ast ");
        sb.append("join processes p on p.id=ast.activityprocessid ");
        sb.append("join processdefinitions pd on pd." + SharkUtils.getSharkIdColumn() + "=p.processdefinition ");
        sb.append("join activities a on a." + SharkUtils.getSharkIdColumn() + "=ast.activity ");
        sb.append("where ast.resourceid in (:user) and a.activitydefinitionid in (:activitydefinitionid) ");
        return sb.toString();
    }

    /**
     * Counts all of the user's assignments without joins or definition filters.
     */
    private String buildCountQuery(String userName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) from assignmentstable ast where ast.resourceid=:user");
        return sb.toString();
    }

    /**
     * Per-process record of the transfer future and the tail of a chain of hook futures;
     * hookFuture is written only by the worker thread and read by the caller after
     * transferFuture.get() returns, which orders the write before the read.
     */
    @RequiredArgsConstructor
    private static class TransferExecution {
        @Getter
        private final String processId;
        private final ExecutorService hookExecutorService;
        @Getter
        @Setter
        private Future<Void> transferFuture;
        private Future<?> hookFuture;

        /**
         * Each new task runs its hook and then waits on the previous task's future, so the tail
         * completes normally only after every earlier hook task of this process completed
         * normally; the hooks themselves may still run in parallel on the pool.
         */
        public void scheduleHookExecution(Runnable hookExecution) {
            Future<?> previousHookFuture = hookFuture;
            hookFuture = hookExecutorService.submit(() -> {
                hookExecution.run();
                if (previousHookFuture != null) {
                    previousHookFuture.get();
                }
                return null;
            });
        }

        /**
         * Empty when no hook was scheduled, for example when notifications are skipped or every
         * assignment of the process returned early.
         */
        public Optional<Future<?>> getHookFuture() {
            return Optional.ofNullable(hookFuture);
        }
    }
}
