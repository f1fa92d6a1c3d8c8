package com.valdador.pwfl.administration.user;

import com.google.common.collect.ImmutableSet;
import com.talrarex.database.notifications.Notification;
import com.talrarex.util.Authorization;
import com.talrarex.util.notifications.NotificationManager;
import com.talrarex.util.notifications.NotificationReceiver;
import com.talrarex.util.notifications.NotificationReceiverType;
import com.valdador.pwfl.administration.archive.DocumentClassProtectionService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.ThreadPoolExecutor;
import com.valdador.pwfl.util.exception.CouldNotTransferOtherActivitiesException;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.SessionManagerBean;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;
import com.valdador.pwfl.workflow.activity.transfer.TransferActivity;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.assignment.UserAssignmentDto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import lombok.Generated;

import org.apache.commons.compress.utils.Sets;
import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.Query;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * Implementation of {@link UserDeactivationService} interface
 */

@Service
public class UserDeactivationServiceImpl implements UserDeactivationService {

    private static final @Generated Logger log = LoggerFactory.getLogger(UserDeactivationServiceImpl.class);

    @Autowired
    private QueryExecutor qu;

    @Autowired
    private UserDao dao;

    @Autowired
    private SubstitutionService ss;

    @Autowired
    private ActivityRedirectionService activityRedirectonService;

    @Autowired
    private AssignmentService assignmentService;

    @Autowired
    private HibernateTransactionManager hibTx;

    @Autowired
    private UserSettingsService settingsService;

    @Autowired
    private DocumentClassProtectionService documentClassProtectionService;

    @Autowired
    private TransactionWrapper transactionWrapper;

    @Autowired
    private DocumentProtectionService documentProtectionService;

    @Autowired
    private HookRegistry hookRegistry;

    @Autowired
    private SessionManagerBean sessionManager;

    @Autowired
    private UserFinder userFinder;

    @Autowired
    private ActivityRedirectionService ars;

    @Autowired
    private StructureService structureService;

    @Override
    @Transactional
    public void deactivateUser(final Deactivation deactivation) {
        User user = deactivation.getUser();
        String username = user.getUserName();
        if (!user.isActive()) {
            throw new IllegalArgumentException("User '" + username + "' has already been deactivated. ");
        }
        String loggedUsername = "";
        if (deactivation.getRunInBackground()) {
            loggedUsername = SessionUtils.getLoggedUserName();
        }
        setUserInactiveInNewTransaction(user);
        try {
            Deactivation currentDeactivation = Deactivation.create(deactivation.getUser().getUserName());
            Map<String, List<UserAssignmentDto>> assignments = getAllUsersAssignments(deactivation, currentDeactivation);
            SharkTransactionTemplate tx = new SharkTransactionTemplate();
            tx.execute(new SharkTransactionCallbackWithoutResult() {
                @Override
                public void doInSharkTransactionWithoutResult(SharkTransaction transaction, TransactionStatus status)
                        throws Exception {
                    validateDeactivation(deactivation, currentDeactivation);
                    saveActivityRedirections(deactivation);
                    String userName = deactivation.getUser().getUserName();
                    mergeActivityRedirections(userName);
                    ss.transferSubstitute(userName, deactivation.getSubstitutionUser().getUserName());
                    removeSubstitutionsForSubstituted(deactivation.getUser());
                    transferUserSearchView(userName, deactivation.getViewUser().getUserName());
                    transferFavouritesSets(deactivation.getUser(), deactivation.getFavouriteSetsUser());
                    removeSharedViews(userName);
                    transferReports(userName, deactivation.getReportUser().getUserName());
                    removeSharedReports(userName);
                    transferNotifications(userName, deactivation.getNotificationUser().getUserName());
                    if (!deactivation.isPerformConcurrently()) {
                        transferActivities(deactivation, currentDeactivation, assignments);
                    }
                    removePositions(userName);
                    removeRights(userName);
                    settingsService.deleteUserSettings(userName);
                    deleteUserViews(userName);
                    deleteScheduledTaskUserNotifications(deactivation.getUser());
                    deleteCalendarRelatedEntities(deactivation.getUser());
                    User user = deactivation.getUser();
                    user.setGroups(null);
                    dao.merge(user);
                    hookRegistry.invoke(DeactivationHook.class).userDeactivated(deactivation);
                }

            });
            if (deactivation.isPerformConcurrently()) {
                transferActivitiesConcurrently(deactivation, currentDeactivation, assignments);
            }
        } catch (RuntimeException e) {
            if (deactivation.getRunInBackground()) {
                userDeactivateFailedNotification(
                        MessageHelper.getMessage("dezaktywacja_zakonczona_niepowodzeniem",
                                new Object[] { deactivation.getUser().getUserName() }),
                        loggedUsername);
            }
            setUserActiveInSeparateThread(username);
            log.error(MessageHelper.getMessage("dezaktywacja_zakonczona_niepowodzeniem",
                    new Object[] { deactivation.getUser().getUserName() }));
            throw e;
        } catch (Exception e) {
            if (deactivation.getRunInBackground()) {
                userDeactivateFailedNotification(
                        MessageHelper.getMessage("dezaktywacja_zakonczona_niepowodzeniem",
                                new Object[] { deactivation.getUser().getUserName() }),
                        loggedUsername);
            }
            setUserActiveInSeparateThread(username);
            throw new ServiceException(MessageHelper.getMessage("dezaktywacja_zakonczona_niepowodzeniem",
                    new Object[] { deactivation.getUser().getUserName() }), e);
        }
        try {
            DeactivationAssignmentContext.LOCAL
                .withNewContext(DeactivationAssignmentContext
                    .builder()
                    .oldUsername(username)
                    .newUsernames(
                        ImmutableSet.of(deactivation.getOtherAcitivitiesUser().getUserName()))
                    .build())
                .execute(context -> {
                    List<Map<String, Object>> transferedAssignments = ServiceFactory.getAssignmentService()
                        .transferAllToUsersAndReturnAssignments(username,
                            deactivation.getOtherAcitivitiesUser().getUserName(), null);
                    replaceVariables(transferedAssignments, username,
                        Sets.newHashSet(deactivation.getOtherAcitivitiesUser().getUserName()));
                });
        } catch (Exception e) {
            if (deactivation.getRunInBackground()) {
                userDeactivateFailedNotification(
                        MessageHelper.getMessage("dezaktywacja_bez_pozostalych_zadan",
                                new Object[] { deactivation.getUser().getUserName() }),
                        loggedUsername);
            }
            throw new CouldNotTransferOtherActivitiesException(
                MessageHelper.getMessage("dezaktywacja_bez_pozostalych_zadan",
                    new Object[] { deactivation.getUser().getUserName() }),
                e);
        }
        if (deactivation.getRunInBackground()) {
            Notification notif = new Notification();
            notif.setMessage(MessageHelper.getMessage("dezaktywacja_zakonczona_pomyslnie",
                    new Object[] { username }));
            notif.setSender("System");
            NotificationReceiver receiver = new NotificationReceiver(NotificationReceiverType.USER,
                    loggedUsername);
            NotificationManager.add(notif, receiver);
        }
        sessionManager.invalidateSession(deactivation.getUser().getUserName(), true);
        Authorization.invalidateCache();
    }

    private Map<String, List<UserAssignmentDto>> getAllUsersAssignments(Deactivation deactivation,
            Deactivation currentDeactivation) {
        Set<String> allUserNames = new LinkedHashSet<>();
        Set<String> allActivitiesDefId = new LinkedHashSet<>();
        allUserNames.add(deactivation.getUser().getUserName());
        for (DeactivationProcess dp : currentDeactivation.getProcesses()) {
            DeactivationProcess assignmentsProcess = DeactivationProcess.find(dp,
                deactivation.getProcesses());
            for (DeactivationParticipant dpart : dp.getParticipants()) {
                DeactivationParticipant assignmentParticipant = DeactivationParticipant
                    .find(dpart, assignmentsProcess.getParticipants());
                for (DeactivationActivity act : dpart.getActivities()) {
                    if (!act.isAssigned()) {
                        continue;
                    }
                    DeactivationActivity assignmentActivity = DeactivationActivity.find(act,
                        assignmentParticipant.getActivities());
                    if (!CollectionUtils.isEmpty(assignmentActivity.getUsers())) {
                        for (User user : assignmentActivity.getUsers()) {
                            allUserNames.add(user.getUserName());
                        }
                    }
                    if (!CollectionUtils.isEmpty(assignmentActivity.getGroups())) {
                        List<String> groupNames = new ArrayList<>();
                        for (UserGroup group : assignmentActivity.getGroups()) {
                            groupNames.add(group.getName());
                        }
                        allUserNames.addAll(userFinder.findUserNamesByGroups(groupNames));
                    }
                    allActivitiesDefId.add(act.getActivityDefId());
                }
            }
        }
        return assignmentService.getAllUserAssignments(allUserNames, allActivitiesDefId);
    }

    private void userDeactivateFailedNotification(String message, String receiver) {
        Notification notif = new Notification();
        notif.setFailure(true);
        notif.setMessage(message);
        notif.setSender("System");
        NotificationReceiver notifiReceiver = new NotificationReceiver(NotificationReceiverType.USER,
                receiver);
        NotificationManager.add(notif, notifiReceiver);
    }

    private void setUserInactiveInNewTransaction(User user) {
        TransactionTemplate tt = new TransactionTemplate(hibTx);
        tt.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        tt.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                user.setActive(false);
                dao.merge(user);
            }
        });
    }

    private void setUserActiveInSeparateThread(String userName) {
        ThreadPoolExecutor.execute(() -> {
            try {
                transactionWrapper.doInSneakyHibernateTransaction((Session ses) -> {
                    User user = this.userFinder.findByUserName(userName);
                    user.setActive(true);
                    this.dao.update(user);
                });
            } catch (Exception e) {
                log.warn("Failed to restore active state to user {}", userName, e);
            }
        });
    }

    private void mergeActivityRedirections(String userName) {
        List<ActivityRedirection> targetRedirections = ars.getRedirectionsTo(userName);
        for (ActivityRedirection userIsTarget : targetRedirections) {
            List<ActivityRedirection> redirectionsWhereUserIsSource = ars
                    .getUserRedirectionsToActivity(userName, userIsTarget.getProcessDefId(),
                            userIsTarget.getActivityDefId());
            if (!redirectionsWhereUserIsSource.isEmpty()) {
                User newSourceUser = userIsTarget.getSourceUser();
                for (ActivityRedirection redirection : redirectionsWhereUserIsSource) {
                    ActivityRedirection newRedirection = ActivityRedirection
                            .generateSnapshot(redirection);
                    newRedirection.setSourceUser(newSourceUser);
                    ars.createActivityRedirection(newRedirection);
                }
                ars.deleteActivityRedirection(userIsTarget);
            }
        }
    }

    private void validateDeactivation(Deactivation deactivation, Deactivation userDefaultDeactivation) {
        User user = deactivation.getUser();
        // Prosta walidacja:
        Assert.notNull(deactivation.getSubstitutionUser(),
                "Substitution user of user '" + user.getUserName() + "' cannot be null.");
        Assert.notNull(deactivation.getNotificationUser(),
                "Notification user of user '" + user.getUserName() + "' cannot be null.");
        Assert.notNull(deactivation.getReportUser(),
                "Report user of user '" + user.getUserName() + "' cannot be null.");
        Assert.notNull(deactivation.getViewUser(),
                "View user of user '" + user.getUserName() + "' cannot be null.");
        Assert.isTrue(!deactivation.getSubstitutionUser().getUserName().equals(user.getUserName()),
                "Substitution user '" + user.getUserName()
                        + "' cannot be the same as user to deactivate.");
        Assert.isTrue(!deactivation.getNotificationUser().getUserName().equals(user.getUserName()),
                "Notification user '" + user.getUserName()
                        + "' cannot be the same as user to deactivate.");
        Assert.isTrue(!deactivation.getReportUser().getUserName().equals(user.getUserName()),
                "Report user '" + user.getUserName()
                        + "' cannot be the same as user to deactivate.");
        Assert.isTrue(!deactivation.getViewUser().getUserName().equals(user.getUserName()),
                "View user '" + user.getUserName()
                        + "' cannot be the same as user to deactivate.");

        // Walidacja uzytkownikow przypisanych i grup:

        List<DeactivationProcess> defaultProcesses = userDefaultDeactivation.getProcesses();
        List<DeactivationProcess> deactivationProcesses = deactivation.getProcesses();
        Assert.isTrue(defaultProcesses.size() == deactivationProcesses.size(),
                "Deactivation process list has different size than default for user '" + user.getUserName() + "'.");
        // Przypisanie wszystkich procesow, uczestnikow, aktywnosci:
        for (DeactivationProcess defaultProcess : defaultProcesses) {
            DeactivationProcess deactivateProcess = DeactivationProcess.find(defaultProcess, deactivationProcesses);
            Assert.notNull(deactivateProcess,
                    "Not found process " + defaultProcess.getProcessDefId()
                            + " in deactivation process list for user '" + user.getUserName() + "'.");
            List<DeactivationParticipant> deactivateParticipants = deactivateProcess.getParticipants();
            List<DeactivationParticipant> defaultParticipants = defaultProcess.getParticipants();
            Assert.isTrue(defaultParticipants.size() == deactivateParticipants.size(),
                    "Deactivation participants list has different size than default for user '" + user.getUserName()
                            + "'.");
            for (DeactivationParticipant defaultParticipant : defaultParticipants) {
                DeactivationParticipant deactivateParticipant = DeactivationParticipant.find(defaultParticipant,
                        deactivateParticipants);
                Assert.notNull(deactivateParticipant,
                        "Not found participant " + defaultParticipant.getId()
                                + " in deactivation participant list for user '" + user.getUserName() + "'.");
                List<DeactivationActivity> deactivateActivities = deactivateParticipant.getActivities();
                List<DeactivationActivity> defaultActivities = defaultParticipant.getActivities();
                Assert.isTrue(defaultActivities.size() == deactivateActivities.size(),
                        "Deactivation activity list has different size than default for user '" + user.getUserName()
                                + "'.");
                for (DeactivationActivity defaultActivity : defaultActivities) {
                    DeactivationActivity deactivateActivity = DeactivationActivity.find(defaultActivity,
                            deactivateActivities);
                    Assert.notNull(deactivateActivity,
                            "Not found activity " + defaultActivity.getActivityDefId()
                                    + " in deactivation activity list for user '" + user.getUserName() + "'.");
                    if (CollectionUtils.isEmpty(deactivateActivity.getUsers())
                            && CollectionUtils.isEmpty(deactivateActivity.getGroups())) {
                        // Activity przypisana do dezaktywowanego uzytkownika wymaga podania przypisan:
                        if (defaultActivity.isAssigned()) {
                            throw new IllegalArgumentException("Assignments for '" + deactivateProcess.getProcessDefId()
                                    + " -> " + deactivateParticipant.getId() + " -> "
                                    + deactivateActivity.getActivityDefId() + "' must be specified.");
                        }
                        // Activity nieprzypisana, wiec przypisuje defaultowych userow:
                        List<User> users = deactivation.getDefaultUsers();
                        if (users.isEmpty()) {
                            throw new IllegalArgumentException("Assignments for '" + deactivateProcess.getProcessDefId()
                                    + " -> " + deactivateParticipant.getId() + " -> "
                                    + deactivateActivity.getActivityDefId() + "' are not set and default users are empty.");
                        }

                        deactivateActivity.setUsers(deactivation.getDefaultUsers());
                    }
                }
            }
        }
    }

    private void saveActivityRedirections(Deactivation deactivation) {
        if (deactivation.getProcesses() == null) {
            return;
        }
        User user = deactivation.getUser();
        for (DeactivationProcess dp : deactivation.getProcesses()) {
            for (DeactivationParticipant dpart : dp.getParticipants()) {
                for (DeactivationActivity act : dpart.getActivities()) {
                    ActivityRedirection ar = new ActivityRedirection();
                    if (!CollectionUtils.isEmpty(act.getUsers())) {
                        Set<User> users = new HashSet<>();
                        for (User u : act.getUsers()) {
                            if (!u.getUserName().equals(user.getUserName())) {
                                users.add(u);
                            }
                        }
                        if (users.isEmpty() && CollectionUtils.isEmpty(act.getGroups())) {
                            throw new IllegalArgumentException(
                                    "After filtering assignments for '" + dp.getProcessDefId() + " -> " + dpart.getId()
                                            + " -> " + act.getActivityDefId()
                                            + "' are empty. Probably you set assignments for deactivating user only.");
                        }
                        ar.setTargetUsers(users);
                    }
                    if (!CollectionUtils.isEmpty(act.getGroups())) {
                        ar.setTargetGroups(new HashSet<>(act.getGroups()));
                    }
                    ar.setProcessDefId(dp.getProcessDefId());
                    ar.setSourceUser(user);
                    ar.setActivityDefId(act.getActivityDefId());
                    activityRedirectonService.createActivityRedirection(ar);
                }
            }
        }
    }

    private void transferUserSearchView(String sourceUser, String targetUser) {
        Query q = qu.getSession()
                .createQuery("update UserSearchViewTable set userName=:targetUser where userName=:sourceUser");
        q.setParameter("sourceUser", sourceUser);
        q.setParameter("targetUser", targetUser);
        q.executeUpdate();
    }

    private void transferFavouritesSets(User sourceUser, User targetUser) {
        Query q = qu.getSession().createQuery(
                "update FavouritesSet set user=:targetUser, name=name || '-' || :sourceUserName where user=:sourceUser");
        q.setParameter("sourceUser", sourceUser);
        q.setParameter("targetUser", targetUser);
        q.setParameter("sourceUserName", sourceUser.getUserName());
        q.executeUpdate();
    }

    private void transferReports(String sourceUser, String targetUser) {
        Query q = qu.getSession()
                .createQuery("update ReportsTable set userName=:targetUser where userName=:sourceUser");
        q.setParameter("sourceUser", sourceUser);
        q.setParameter("targetUser", targetUser);
        q.executeUpdate();
    }

    public void transferNotifications(String sourceUser, String targetUser) {
        Query q = qu.getSession().createQuery(
                "update NotificationRecipientTable set recipientVal=:targetUser where recipientVal=:sourceUser");
        q.setParameter("sourceUser", sourceUser);
        q.setParameter("targetUser", targetUser);
        q.executeUpdate();
    }

    private void transferActivities(Deactivation deactivationAssignments, Deactivation currentDeactivation,
            Map<String, List<UserAssignmentDto>> allAssignments) {
        if (currentDeactivation.getProcesses() == null) {
            return;
        }
        String userName = currentDeactivation.getUser().getUserName();
        for (DeactivationProcess dp : currentDeactivation.getProcesses()) {
            for (DeactivationParticipant dpart : dp.getParticipants()) {
                for (DeactivationActivity act : dpart.getActivities()) {
                    if (act.isAssigned()) {
                        DeactivationProcess assignmentsProcess = DeactivationProcess.find(dp,
                            deactivationAssignments.getProcesses());
                        DeactivationParticipant assignmentParticipant = DeactivationParticipant
                            .find(dpart, assignmentsProcess.getParticipants());
                        DeactivationActivity assignmentActivity = DeactivationActivity.find(act,
                            assignmentParticipant.getActivities());
                        Set<String> userNames = new HashSet<>();
                        if (!CollectionUtils.isEmpty(assignmentActivity.getUsers())) {
                            for (User user : assignmentActivity.getUsers()) {
                                userNames.add(user.getUserName());
                            }
                        }
                        if (!CollectionUtils.isEmpty(assignmentActivity.getGroups())) {
                            List<String> groupNames = new ArrayList<>();
                            for (UserGroup group : assignmentActivity.getGroups()) {
                                groupNames.add(group.getName());
                            }
                            userNames.addAll(userFinder.findUserNamesByGroups(groupNames));
                        }
                        userNames.remove(userName);
                        if (userNames.isEmpty()) {
                            throw new IllegalArgumentException(
                                    "After filtering assignments for '" + dp.getProcessDefId() + " -> " + dpart.getId()
                                            + " -> " + act.getActivityDefId()
                                            + "' are empty. Probably you set assignments for deactivating user only or group, which contains deactivating user only.");
                        }
                        DeactivationAssignmentContext.LOCAL
                            .withNewContext(DeactivationAssignmentContext.builder()
                                .oldUsername(userName)
                                .newUsernames(userNames)
                                .build())
                            .execute(context -> {
                                List<Map<String, Object>> transferedAssignments = assignmentService
                                        .transferToUsersAndReturnAssignments(dp.getProcessDefId(),
                                            act.getActivityDefId(), userName, new ArrayList<>(userNames), allAssignments,
                                            deactivationAssignments.isSkipSubstitutions(),
                                            deactivationAssignments.isSkipNotifications());
                                replaceVariables(transferedAssignments, userName, userNames);
                            });
                    }
                }
            }
        }
    }

    private void transferActivitiesConcurrently(Deactivation deactivationAssignments,
            Deactivation currentDeactivation,
            Map<String, List<UserAssignmentDto>> allAssignments) {
        if (currentDeactivation.getProcesses() == null) {
            return;
        }
        String userName = currentDeactivation.getUser().getUserName();
        for (DeactivationProcess dp : currentDeactivation.getProcesses()) {
            for (DeactivationParticipant dpart : dp.getParticipants()) {
                for (DeactivationActivity act : dpart.getActivities()) {
                    if (!act.isAssigned()) {
                        continue;
                    }
                    DeactivationProcess assignmentsProcess = DeactivationProcess
                            .find(dp, deactivationAssignments.getProcesses());
                    DeactivationParticipant assignmentParticipant = DeactivationParticipant
                            .find(dpart, assignmentsProcess.getParticipants());
                    DeactivationActivity assignmentActivity = DeactivationActivity.find(act,
                        assignmentParticipant.getActivities());
                    Set<String> userNames = ConcurrentHashMap.newKeySet();
                    if (!CollectionUtils.isEmpty(assignmentActivity.getUsers())) {
                        for (User user : assignmentActivity.getUsers()) {
                            userNames.add(user.getUserName());
                        }
                    }
                    if (!CollectionUtils.isEmpty(assignmentActivity.getGroups())) {
                        List<String> groupNames = new ArrayList<>();
                        for (UserGroup group : assignmentActivity.getGroups()) {
                            groupNames.add(group.getName());
                        }
                        userNames.addAll(userFinder.findUserNamesByGroups(groupNames));
                    }
                    userNames.remove(userName);
                    if (userNames.isEmpty()) {
                        throw new IllegalArgumentException(
                                "After filtering assignments for '" + dp.getProcessDefId() + " -> " + dpart.getId()
                                        + " -> " + act.getActivityDefId()
                                        + "' are empty. Probably you set assignments for deactivating user only or group, which contains deactivating user only.");
                    }
                    DeactivationAssignmentContext.LOCAL
                        .withNewContext(DeactivationAssignmentContext.builder()
                            .oldUsername(userName)
                            .newUsernames(userNames)
                            .build())
                        .execute(context -> {
                            assignmentService.transferToUsersConcurrently(dp.getProcessDefId(),
                                act.getActivityDefId(), userName, new ArrayList<>(userNames), allAssignments,
                                deactivationAssignments.isSkipSubstitutions(),
                                deactivationAssignments.isSkipNotifications(),
                                (processId, transferredAssignments) -> {
                                    List<Map<String, Object>> mappedTransferredAssignments = UserAssignmentDto
                                        .convertToMap(transferredAssignments);
                                    replaceVariables(mappedTransferredAssignments, userName, userNames);
                                });
                        });
                }
            }
        }
    }

    private void removeRights(String userName) {
        Authorization.deleteRight("System", userName, false);
        documentProtectionService.deleteByResource(userName, false);
        documentClassProtectionService.deleteDocumentClassProtectionForResource(userName, false);
    }

    private void removeSharedReports(String userName) {
        Query q = qu.createQuery("delete from ReportsProtectionTable where shareUserId=:userName ");
        q.setParameter("userName", userName);
        q.executeUpdate();
    }

    private void removeSharedViews(String userName) {
        Query q = qu.createQuery("delete from UserSearchViewProtectionTable where shareUserId=:userName ");
        q.setParameter("userName", userName);
        q.executeUpdate();
    }

    private void removeSubstitutionsForSubstituted(User user) {
        Query q = qu.createQuery("delete from Substitution where substituted=:userId ");
        q.setLong("userId", user.getObjectId());
        q.executeUpdate();
    }

    private void removePositions(String userName) {
        structureService.detachAllPositions(userName);
    }

    private void deleteUserViews(String userName) {
        Query q = qu.getSession().createQuery("delete from DocumentViewsTable where user_id=:userName");
        q.setParameter("userName", userName);
        q.executeUpdate();
    }

    private void deleteScheduledTaskUserNotifications(User user) {
        Query q = qu.getSession().createQuery("delete from ScheduledTaskUserNotification where user=:user");
        q.setParameter("user", user);
        q.executeUpdate();
    }

    private void deleteCalendarRelatedEntities(User user) {
        deleteUserInvitations(user);
        deleteUserCalendarShares(user);
        deleteUserCalendarEvents(user);
        deleteUserCalendars(user);
        deleteExternalCalendarShares(user);
        deleteExternalCalendars(user);
        deleteViewCalendarShares(user);
        deleteViewCalendars(user);
        deleteProcessCalendarShares(user);
        deleteProcessCalendars(user);
        deleteCalendarResourceShares(user);
        deleteDefaultCalendarShareLink(user);
    }
    // zaproszenia na wydarzenia - UserCalendarEventParticipantEntity

    private void deleteUserInvitations(User user) {
        Query q = qu.getSession().createQuery("delete from UserCalendarEventParticipantEntity where user=:user");
        q.setParameter("user", user);
        q.executeUpdate();
    }
    // udostepnienia kalendarzy uzytkownikow

    private void deleteUserCalendarShares(User user) {
        Query q = qu.getSession().createQuery("delete from UserCalendarShareEntity where user=:user");
        q.setParameter("user", user);
        q.executeUpdate();
    }
    // wydarzenia w uzytkowych kalendarzach

    private void deleteUserCalendarEvents(User user) {
        Query q = qu.getSession().createQuery("delete from UserCalendarEventEntity where owner=:user");
        q.setParameter("user", user);
        q.executeUpdate();
    }
    // uzytkowe kalendarze

    private void deleteUserCalendars(User user) {
        Query q = qu.getSession().createQuery("delete from UserCalendarEntity where owner=:user");
        q.setParameter("user", user);
        q.executeUpdate();
    }
    // udostepnienia kalendarzy zewnetrznych

    private void deleteExternalCalendarShares(User user) {
        Query q = qu.getSession().createQuery("delete from ExternalCalendarShareEntity where user=:user");
        q.setParameter("user", user);
        q.executeUpdate();
    }
    // zewnetrzne kalendarze

    private void deleteExternalCalendars(User user) {
        Query q = qu.getSession().createQuery("delete from ExternalCalendarEntity where owner=:user");
        q.setParameter("user", user);
        q.executeUpdate();
    }
    // udostepnienia kalendarzy widokow

    private void deleteViewCalendarShares(User user) {
        Query q = qu.getSession().createQuery("delete from ViewCalendarShareEntity where user=:user");
        q.setParameter("user", user);
        q.executeUpdate();
    }
    // kalendarze widokow

    private void deleteViewCalendars(User user) {
        Query q = qu.getSession().createQuery("delete from ViewCalendarEntity where owner=:user");
        q.setParameter("user", user);
        q.executeUpdate();
    }
    // udostepnienia kalendarzy procesow

    private void deleteProcessCalendarShares(User user) {
        Query q = qu.getSession().createQuery("delete from ProcessCalendarShareEntity where user=:user");
        q.setParameter("user", user);
        q.executeUpdate();
    }
    // kalendarze procesow

    private void deleteProcessCalendars(User user) {
        Query q = qu.getSession().createQuery("delete from ProcessCalendarEntity where owner=:user");
        q.setParameter("user", user);
        q.executeUpdate();
    }
    // udostepnienia zasobow kalendarza

    private void deleteCalendarResourceShares(User user) {
        Query q = qu.getSession().createQuery("delete from CalendarResourceShareEntity where user=:user");
        q.setParameter("user", user);
        q.executeUpdate();
    }
    // domyslny link udostepnienia

    private void deleteDefaultCalendarShareLink(User user) {
        Query q = qu.getSession().createQuery("delete from DefaultCalendarShareLinkEntity where user=:user");
        q.setParameter("user", user);
        q.executeUpdate();
    }

    private void replaceVariables(List<Map<String, Object>> transferedAssignemnts, String oldUserName,
            Set<String> newUsersNames) {
        for (Map<String, Object> assignment : transferedAssignemnts) {
            String activityId = assignment.get("activityid").toString();
            String processId = assignment.get("activityprocessid").toString();
            TransferActivity transferActivity = new TransferActivity(processId, activityId, oldUserName, newUsersNames,
                    true);
            try {
                transferActivity.replaceVariables(activityId);
            } catch (ExecutionException e) {
                log.error("Błąd podczas zmiany przypisania zmiennych do danych o użytkowniku", e);
            }
        }
    }
}
