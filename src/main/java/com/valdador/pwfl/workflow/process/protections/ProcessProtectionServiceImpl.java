/*
 * Reads, grants, edits and revokes one user's or group's rights on a single process, across eight
 * right kinds. Each kind is stored as a per-process path: the process-wide path from
 * RightTreeBuilder with .custom(processDefId) appended. Reads list the holders of each per-process
 * path through Authorization and merge them into one DTO per holder. Each holder's flags are then
 * split by whether Authorization.checkRight reports the matching process-wide path as non-zero.
 * Adds and edits validate the process, the holder and the flags first, and touch a per-process
 * right only when its process-wide check is non-zero. Every write path ends by invalidating the
 * holder's dashboard cache entry.
 */
package com.valdador.pwfl.workflow.process.protections;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Holds no state beyond its injected collaborators, and every read goes straight to Authorization.
 * Nothing is cached in this class, so each call reflects the rights store at that moment.
 */
@Service
public class ProcessProtectionServiceImpl implements ProcessProtectionService {

    /**
     * Turns message keys into localized text, both for ServiceException messages and for the right
     * labels that addProcessProtection returns.
     */
    @Autowired
    private MessageHelperBean messageHelper;
    /**
     * Looks up users and groups so that validateShareResource can reject an id that names neither.
     */
    @Autowired
    private UserService userService;
    /**
     * Used only to confirm that the process definition exists before a right is written or
     * deleted.
     */
    @Autowired
    private ProcessService processService;
    /**
     * Holds dashboard data per user or group that depends on these rights; add, edit and delete
     * each invalidate the affected holder's entry after changing rights.
     */
    @Autowired
    private UserSystemDashboardCache userSystemDashboardCache;

    /**
     * Builds the full list for the process, then keeps the entries marked global for the given
     * holder and kind, and returns the first one. The returned flags are the per-process rights
     * whose process-wide check returned zero. When nothing matches, it returns a fresh DTO
     * carrying only the resource id. Because orElse evaluates its argument eagerly, that fallback
     * DTO is constructed on every call, even when a match exists.
     */
    @Override
    public ProcessProtectionDto getGlobalProcessProtection(String processDefId, String resourceId, boolean isGroup) {
        return getProcessProtectionsForProcess(processDefId)
                .stream()
                .filter(ProcessProtectionDto::getIsGlobal)
                .filter(x -> x.getResourceId().equals(resourceId) && x.getIsGroup().equals(isGroup))
                .findFirst()
                .orElse(new ProcessProtectionDto(resourceId));
    }

    /**
     * Makes two passes over the eight per-process paths for processDefId, first for users and then
     * for groups. Each pass asks Authorization.listRights for the holders of each path, folds them
     * into one DTO per holder with the matching flag set, and then lets getProcessRights split
     * each holder into at most two entries. Users come before groups in the result; within a pass
     * the order follows HashMap iteration and is unspecified. A process on which nobody holds a
     * right yields an empty list.
     */
    @Override
    public List<ProcessProtectionDto> getProcessProtectionsForProcess(String processDefId) {
        List<ProcessProtectionDto> userProcessProtections = new LinkedList<>();

        // Each set holds the names that Authorization.listRights reports for one per-process path;
        // false selects the user pass, matched by true in the group pass below.
        Set<String> viewRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().view().custom(processDefId).build(), false);
        Set<String> createRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().create().custom(processDefId).build(), false);
        Set<String> deleteRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().delete().custom(processDefId).build(), false);
        Set<String> statsRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().stats().custom(processDefId).build(), false);
        Set<String> historyRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().history().custom(processDefId).build(), false);
        Set<String> historyCommentsRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().historyComments().custom(processDefId).build(), false);
        Set<String> processDashboardAccessRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().processDashboard().custom(processDefId).build(), false);
        Set<String> processVisibilityRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().processVisibility().custom(processDefId).build(), false);

        // Keyed by holder name. addUsersToProcessRightHashMap updates existing DTOs in place and
        // returns only newly created ones, so putAll is what adds first-time holders. Example:
        // view {alice} then create {alice, bob} leaves alice with view and create set, and bob
        // with create only.
        HashMap<String, ProcessProtectionDto> protections = new HashMap<>();
        protections.putAll(addUsersToProcessRightHashMap(protections, viewRights, ProcessRight.VIEW.name()));
        protections.putAll(addUsersToProcessRightHashMap(protections, createRights, ProcessRight.CREATE.name()));
        protections.putAll(addUsersToProcessRightHashMap(protections, deleteRights, ProcessRight.DELETE.name()));
        protections.putAll(addUsersToProcessRightHashMap(protections, statsRights, ProcessRight.STATS.name()));
        protections.putAll(addUsersToProcessRightHashMap(protections, historyRights, ProcessRight.HISTORY.name()));
        protections.putAll(addUsersToProcessRightHashMap(protections, historyCommentsRights, ProcessRight.HISTORYCOMMENTS.name()));
        protections.putAll(addUsersToProcessRightHashMap(protections, processDashboardAccessRights, ProcessRight.PROCESSDASHBOARD.name()));
        protections.putAll(addUsersToProcessRightHashMap(protections, processVisibilityRights, ProcessRight.PROCESSVISIBILITY.name()));

        // Each holder yields one or two DTOs. getProcessRights also clears flags on the map entry
        // it reads, so this map is not reused after the loop.
        for (String username : protections.keySet()) {
            userProcessProtections.addAll(getProcessRights(processDefId, username, protections, false));
        }

        // The same eight paths again with true, collecting group holders instead of users.
        Set<String> viewGroupRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().view().custom(processDefId).build(), true);
        Set<String> createGroupRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().create().custom(processDefId).build(), true);
        Set<String> deleteGroupRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().delete().custom(processDefId).build(), true);
        Set<String> statsGroupRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().stats().custom(processDefId).build(), true);
        Set<String> historyGroupRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().history().custom(processDefId).build(), true);
        Set<String> historyCommentsGroupRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().historyComments().custom(processDefId).build(), true);
        Set<String> processDashboardAccessGroupRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().processDashboard().custom(processDefId).build(), true);
        Set<String> processVisibilityGroupRights = Authorization.listRights(
                RightTreeBuilder.builder().system().workflow().processes().processVisibility().custom(processDefId).build(), true);

        // A separate map keeps a user and a group with the same name from being merged into one
        // DTO.
        HashMap<String, ProcessProtectionDto> groupProtections = new HashMap<>();
        groupProtections.putAll(addUsersToProcessRightHashMap(groupProtections, viewGroupRights, ProcessRight.VIEW.name()));
        groupProtections.putAll(addUsersToProcessRightHashMap(groupProtections, createGroupRights, ProcessRight.CREATE.name()));
        groupProtections.putAll(addUsersToProcessRightHashMap(groupProtections, deleteGroupRights, ProcessRight.DELETE.name()));
        groupProtections.putAll(addUsersToProcessRightHashMap(groupProtections, statsGroupRights, ProcessRight.STATS.name()));
        groupProtections.putAll(addUsersToProcessRightHashMap(groupProtections, historyGroupRights, ProcessRight.HISTORY.name()));
        groupProtections.putAll(addUsersToProcessRightHashMap(groupProtections, historyCommentsGroupRights, ProcessRight.HISTORYCOMMENTS.name()));
        groupProtections.putAll(addUsersToProcessRightHashMap(groupProtections, processDashboardAccessGroupRights, ProcessRight.PROCESSDASHBOARD.name()));
        groupProtections.putAll(addUsersToProcessRightHashMap(groupProtections, processVisibilityGroupRights, ProcessRight.PROCESSVISIBILITY.name()));

        // The loop variable holds group names here; passing true makes every check in
        // getProcessRights run in group mode.
        for (String username : groupProtections.keySet()) {
            userProcessProtections.addAll(getProcessRights(processDefId, username, groupProtections, true));
        }

        return userProcessProtections;
    }

    /**
     * Applies the DTO's eight flags as the holder's per-process rights: a true flag grants and a
     * false flag revokes. This happens only for kinds whose process-wide check is non-zero; other
     * kinds are left as they are. Validation runs first and rejects a DTO with every flag false,
     * so clearing all rights has to go through deleteProcessProtection. The process-wide checks
     * may throw SQLException before anything is written.
     */
    @Override
    public void editProcessProtection(ProcessProtectionDto processProtectionDto) throws SQLException {
        validateProcessProtection(processProtectionDto);
        // All eight keys are always filled, so the Boolean lookups below unbox without meeting
        // null.
        Map<String, Boolean> globalProcessRights = getHasGlobalProcessRightsForResource(
                processProtectionDto.getResourceId(), processProtectionDto.getIsGroup());

        // View goes through setViewRight, which may also remove the process-wide view right when
        // revoking; the other seven kinds use setRight.
        if (globalProcessRights.get(ProcessRight.VIEW.name())) {
            setViewRight(
                    processProtectionDto::getHasPreviewRight,
                    RightTreeBuilder.builder().system().workflow().processes().view().custom(processProtectionDto.getProcessDefId()).build(),
                    processProtectionDto);
        }

        // The same gate applies to each remaining kind: a zero process-wide check leaves the
        // per-process right untouched, whatever the DTO says.
        if (globalProcessRights.get(ProcessRight.CREATE.name())) {
            setRight(
                    processProtectionDto::getHasCreatingRight,
                    RightTreeBuilder.builder().system().workflow().processes().create().custom(processProtectionDto.getProcessDefId()).build(),
                    processProtectionDto);
        }

        if (globalProcessRights.get(ProcessRight.DELETE.name())) {
            setRight(
                    processProtectionDto::getHasDeletingRight,
                    RightTreeBuilder.builder().system().workflow().processes().delete().custom(processProtectionDto.getProcessDefId()).build(),
                    processProtectionDto);
        }

        if (globalProcessRights.get(ProcessRight.STATS.name())) {
            setRight(
                    processProtectionDto::getHasStatisticsRight,
                    RightTreeBuilder.builder().system().workflow().processes().stats().custom(processProtectionDto.getProcessDefId()).build(),
                    processProtectionDto);
        }

        if (globalProcessRights.get(ProcessRight.HISTORY.name())) {
            setRight(
                    processProtectionDto::getHasProcessHistoriesRight,
                    RightTreeBuilder.builder().system().workflow().processes().history().custom(processProtectionDto.getProcessDefId()).build(),
                    processProtectionDto);
        }

        if (globalProcessRights.get(ProcessRight.HISTORYCOMMENTS.name())) {
            setRight(
                    processProtectionDto::getHasHistoryCommentsRight,
                    RightTreeBuilder.builder().system().workflow().processes().historyComments().custom(processProtectionDto.getProcessDefId()).build(),
                    processProtectionDto);
        }

        if (globalProcessRights.get(ProcessRight.PROCESSDASHBOARD.name())) {
            setRight(
                    processProtectionDto::getHasProcessDashboardAccessRight,
                    RightTreeBuilder.builder().system().workflow().processes().processDashboard().custom(processProtectionDto.getProcessDefId()).build(),
                    processProtectionDto);
        }

        if (globalProcessRights.get(ProcessRight.PROCESSVISIBILITY.name())) {
            setRight(
                    processProtectionDto::getHasProcessVisibilityRight,
                    RightTreeBuilder.builder().system().workflow().processes().processVisibility().custom(processProtectionDto.getProcessDefId()).build(),
                    processProtectionDto);
        }

        // Runs after all writes so that the cached dashboard reflects the new rights; an exception
        // thrown earlier skips it.
        userSystemDashboardCache.invalidateForResource(processProtectionDto.getResourceId(), processProtectionDto.getIsGroup());
    }

    /**
     * The supplier returns a Boolean that is unboxed here; validateProcessProtection has already
     * rejected null. True adds rightPath for the holder and false deletes it, with the holder kind
     * taken from the DTO.
     */
    private void setRight(Supplier<Boolean> isAdding, String rightPath, ProcessProtectionDto processProtectionDto) {
        if (isAdding.get()) {
            Authorization.addRight(rightPath, processProtectionDto.getResourceId(), processProtectionDto.getIsGroup());
        } else {
            Authorization.deleteRight(rightPath, processProtectionDto.getResourceId(), processProtectionDto.getIsGroup());
        }
    }

    /**
     * Works like setRight, except that revoking also inspects the holder's remaining view rights
     * and may drop the process-wide view right too. The revoke is done inside one Hibernate
     * transaction obtained from TransactionWrapper.
     */
    private void setViewRight(Supplier<Boolean> isAdding, String rightPath, ProcessProtectionDto processProtectionDto) {
        if (isAdding.get()) {
            Authorization.addRight(rightPath, processProtectionDto.getResourceId(), processProtectionDto.getIsGroup());
        } else {
            TransactionWrapper.get().doInHibernateTransaction(session -> {
                // The process-wide view path, which is the per-process path without
                // .custom(processDefId).
                String globalViewRightsPath = RightTreeBuilder.builder().system().workflow().processes().view().build();

                // Taken before the delete and with rightPath filtered out, so the list already
                // describes what will remain once the per-process right is gone.
                List<Right> remainingRights = RightsManager.getRightHierarchy(session, processProtectionDto.getResourceId(),
                    processProtectionDto.getIsGroup(), globalViewRightsPath)
                    .stream()
                    .filter(right -> !right.getLevel().equals(rightPath))
                    .toList();

                // Deleted after the snapshot above, still inside the transaction callback.
                Authorization.deleteRight(rightPath, processProtectionDto.getResourceId(), processProtectionDto.getIsGroup());

                // The process-wide view right is dropped only when it is the single remaining
                // entry and its type equals 1. Example: entries [global type 1, P1, P2] with P1
                // revoked leave [global, P2], size 2, so the global right stays. Entries [global
                // type 1, P1] leave [global], so it is deleted as well. A lone global entry of any
                // other type is kept.
                boolean onlyGlobalNotFullRightsRemains = remainingRights.size() == 1
                    && remainingRights.get(0).getLevel().equals(globalViewRightsPath)
                    && remainingRights.get(0).getType() == 1;

                if (onlyGlobalNotFullRightsRemains) {
                    Authorization.deleteRight(globalViewRightsPath, processProtectionDto.getResourceId(), processProtectionDto.getIsGroup());
                }

            });
        }
    }

    /**
     * Grants each requested right whose process-wide check is non-zero and reports the requested
     * rights it skipped. Flags set to false are ignored, so this method never revokes. It returns
     * exactly two keys: addedTypes, the labels of the rights written, and overrideTypes, the
     * labels of requested rights skipped because their check was zero. Example: VIEW and DELETE
     * are requested, the view check is non-zero and the delete check is zero. addedTypes then
     * holds the view label and overrideTypes the delete label.
     */
    @Override
    public Map<String, String> addProcessProtection(ProcessProtectionDto processProtectionDto) throws SQLException {
        validateProcessProtection(processProtectionDto);
        List<String> overrideTypes = new ArrayList<>();
        List<String> addedTypes = new ArrayList<>();
        Map<String, Boolean> globalProcessRights = getHasGlobalProcessRightsForResource(
                processProtectionDto.getResourceId(), processProtectionDto.getIsGroup());

        // The same pattern repeats for all eight kinds: skip the kind if it was not requested,
        // write and record it if the process-wide check passed, otherwise only record it.
        if (processProtectionDto.getHasPreviewRight()) {
            if (globalProcessRights.get(ProcessRight.VIEW.name())) {
                Authorization.addRight(
                        RightTreeBuilder.builder().system().workflow().processes().view().custom(processProtectionDto.getProcessDefId()).build(),
                        processProtectionDto.getResourceId(),
                        processProtectionDto.getIsGroup()
                );
                // The label comes from the message key held by the enum's getValue, so the
                // returned text is already localized.
                addedTypes.add(messageHelper.getMessage(ProcessRight.VIEW.getValue()));
            } else {
                overrideTypes.add(messageHelper.getMessage(ProcessRight.VIEW.getValue()));
            }
        }

        if (processProtectionDto.getHasCreatingRight()) {
            if (globalProcessRights.get(ProcessRight.CREATE.name())) {
                Authorization.addRight(
                        RightTreeBuilder.builder().system().workflow().processes().create().custom(processProtectionDto.getProcessDefId()).build(),
                        processProtectionDto.getResourceId(),
                        processProtectionDto.getIsGroup()
                );
                addedTypes.add(messageHelper.getMessage(ProcessRight.CREATE.getValue()));
            } else {
                overrideTypes.add(messageHelper.getMessage(ProcessRight.CREATE.getValue()));
            }
        }

        if (processProtectionDto.getHasDeletingRight()) {
            if (globalProcessRights.get(ProcessRight.DELETE.name())) {
                Authorization.addRight(
                        RightTreeBuilder.builder().system().workflow().processes().delete().custom(processProtectionDto.getProcessDefId()).build(),
                        processProtectionDto.getResourceId(),
                        processProtectionDto.getIsGroup()
                );
                addedTypes.add(messageHelper.getMessage(ProcessRight.DELETE.getValue()));
            } else {
                overrideTypes.add(messageHelper.getMessage(ProcessRight.DELETE.getValue()));
            }
        }

        if (processProtectionDto.getHasStatisticsRight()) {
            if (globalProcessRights.get(ProcessRight.STATS.name())) {
                Authorization.addRight(
                        RightTreeBuilder.builder().system().workflow().processes().stats().custom(processProtectionDto.getProcessDefId()).build(),
                        processProtectionDto.getResourceId(),
                        processProtectionDto.getIsGroup()
                );
                addedTypes.add(messageHelper.getMessage(ProcessRight.STATS.getValue()));
            } else {
                overrideTypes.add(messageHelper.getMessage(ProcessRight.STATS.getValue()));
            }
        }

        if (processProtectionDto.getHasProcessHistoriesRight()) {
            if (globalProcessRights.get(ProcessRight.HISTORY.name())) {
                Authorization.addRight(
                        RightTreeBuilder.builder().system().workflow().processes().history().custom(processProtectionDto.getProcessDefId()).build(),
                        processProtectionDto.getResourceId(),
                        processProtectionDto.getIsGroup()
                );
                addedTypes.add(messageHelper.getMessage(ProcessRight.HISTORY.getValue()));
            } else {
                overrideTypes.add(messageHelper.getMessage(ProcessRight.HISTORY.getValue()));
            }
        }

        if (processProtectionDto.getHasHistoryCommentsRight()) {
            if (globalProcessRights.get(ProcessRight.HISTORYCOMMENTS.name())) {
                Authorization.addRight(
                        RightTreeBuilder.builder().system().workflow().processes().historyComments().custom(processProtectionDto.getProcessDefId()).build(),
                        processProtectionDto.getResourceId(),
                        processProtectionDto.getIsGroup()
                );
                addedTypes.add(messageHelper.getMessage(ProcessRight.HISTORYCOMMENTS.getValue()));
            } else {
                overrideTypes.add(messageHelper.getMessage(ProcessRight.HISTORYCOMMENTS.getValue()));
            }
        }

        if (processProtectionDto.getHasProcessDashboardAccessRight()) {
            if (globalProcessRights.get(ProcessRight.PROCESSDASHBOARD.name())) {
                Authorization.addRight(
                        RightTreeBuilder.builder().system().workflow().processes().processDashboard().custom(processProtectionDto.getProcessDefId()).build(),
                        processProtectionDto.getResourceId(),
                        processProtectionDto.getIsGroup()
                );
                addedTypes.add(messageHelper.getMessage(ProcessRight.PROCESSDASHBOARD.getValue()));
            } else {
                overrideTypes.add(messageHelper.getMessage(ProcessRight.PROCESSDASHBOARD.getValue()));
            }
        }

        if (processProtectionDto.getHasProcessVisibilityRight()) {
            if (globalProcessRights.get(ProcessRight.PROCESSVISIBILITY.name())) {
                Authorization.addRight(
                        RightTreeBuilder.builder().system().workflow().processes().processVisibility().custom(processProtectionDto.getProcessDefId()).build(),
                        processProtectionDto.getResourceId(),
                        processProtectionDto.getIsGroup()
                );
                addedTypes.add(messageHelper.getMessage(ProcessRight.PROCESSVISIBILITY.getValue()));
            } else {
                overrideTypes.add(messageHelper.getMessage(ProcessRight.PROCESSVISIBILITY.getValue()));
            }
        }

        Map<String, String> result = new HashMap<>();
        // String.join on an empty list yields an empty string, so both keys are present even when
        // a list stayed empty.
        result.put("addedTypes", String.join(", ", addedTypes));
        result.put("overrideTypes", String.join(", ", overrideTypes));

        // The cache is invalidated even when nothing was written, for example when every requested
        // right landed in overrideTypes.
        userSystemDashboardCache.invalidateForResource(processProtectionDto.getResourceId(), processProtectionDto.getIsGroup());
        return result;
    }

    /**
     * Checks run in a fixed order: the process exists, the holder is named and exists, each of the
     * eight flags is non-null, and at least one flag is true. The first failing check throws. The
     * null checks use Spring Assert, so they raise IllegalArgumentException rather than
     * ServiceException.
     */
    private void validateProcessProtection(ProcessProtectionDto processProtectionDto) {
        validateProcessDefinition(processProtectionDto.getProcessDefId());
        validateShareResource(processProtectionDto.getResourceId(), processProtectionDto.getIsGroup());

        Assert.notNull(processProtectionDto.getHasPreviewRight(), "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(processProtectionDto.getHasCreatingRight(), "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(processProtectionDto.getHasDeletingRight(), "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(processProtectionDto.getHasStatisticsRight(), "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(processProtectionDto.getHasProcessHistoriesRight(), "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(processProtectionDto.getHasHistoryCommentsRight(), "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(processProtectionDto.getHasProcessDashboardAccessRight(), "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(processProtectionDto.getHasProcessVisibilityRight(), "[Assertion failed] - this argument is required; it must not be null");

        // A DTO with every flag false is rejected here for both add and edit.
        if (!processProtectionDto.getHasPreviewRight()
                && !processProtectionDto.getHasCreatingRight()
                && !processProtectionDto.getHasDeletingRight()
                && !processProtectionDto.getHasStatisticsRight()
                && !processProtectionDto.getHasProcessHistoriesRight()
                && !processProtectionDto.getHasHistoryCommentsRight()
                && !processProtectionDto.getHasProcessDashboardAccessRight()
                && !processProtectionDto.getHasProcessVisibilityRight()) {
            throw new ServiceException(messageHelper.getMessage("Wybierz_przynajmniej_jedno_uprawnienie"));
        }
    }

    /**
     * Throws ServiceException with a localized message when ProcessService returns null for the
     * id.
     */
    private void validateProcessDefinition(String processDefId) {
        ProcessDefinition processDefinition = processService.getProcessDefinition(processDefId);

        if (processDefinition == null) {
            throw new ServiceException(messageHelper.getMessage("Proces_o_podanej_definicji_nie_istnieje"));
        }
    }

    /**
     * A blank id or a null isGroup fails first. Otherwise isGroup decides whether the id is looked
     * up as a group or as a user. When the lookup returns null, the id is passed as the message
     * argument.
     */
    private void validateShareResource(String resourceId, Boolean isGroup) {
        if (StringUtils.isBlank(resourceId) || isGroup == null) {
            throw new ServiceException(messageHelper.getMessage("Brak_definicji_uzytkownika_grupy"));
        } else {
            if (isGroup) {
                UserGroup group = userService.getGroup(resourceId);
                if (group == null) {
                    throw new ServiceException(messageHelper.getMessage("Grupa_o_podanej_nazwie_nie_istnieje", new Object[]{resourceId}));
                }
            } else {
                User user = userService.getUser(resourceId);
                if (user == null) {
                    throw new ServiceException(messageHelper.getMessage("Uzytkownik_nie_istnieje", new Object[]{resourceId}));
                }
            }
        }
    }

    /**
     * isGroup is unboxed into the overload's boolean parameter, so the DTO must carry a non-null
     * value. The DTO's flags are ignored, and all eight kinds are removed.
     */
    @Override
    public void deleteProcessProtection(ProcessProtectionDto processProtectionDto) {
        deleteProcessProtection(processProtectionDto.getResourceId(), processProtectionDto.getIsGroup(), processProtectionDto.getProcessDefId());
    }

    /**
     * Removes all eight per-process rights for the holder regardless of the process-wide checks,
     * unlike add and edit. Only the process definition and a non-blank id are checked; the holder
     * is not looked up, so an id that names no user or group still reaches Authorization.
     */
    @Override
    public void deleteProcessProtection(String resourceId, boolean isGroup, String processDefId) {
        validateProcessDefinition(processDefId);

        // The process check runs first, so a missing process is reported before a blank id.
        if (StringUtils.isBlank(resourceId)) {
            throw new ServiceException(messageHelper.getMessage("Brak_definicji_uzytkownika_grupy"));
        } else {
            // Issued for every kind without first checking whether the holder has it.
            Authorization.deleteRight(
                    RightTreeBuilder.builder().system().workflow().processes().view().custom(processDefId).build(),
                    resourceId,
                    isGroup
            );

            Authorization.deleteRight(
                    RightTreeBuilder.builder().system().workflow().processes().create().custom(processDefId).build(),
                    resourceId,
                    isGroup
            );

            Authorization.deleteRight(
                    RightTreeBuilder.builder().system().workflow().processes().delete().custom(processDefId).build(),
                    resourceId,
                    isGroup
            );

            Authorization.deleteRight(
                    RightTreeBuilder.builder().system().workflow().processes().stats().custom(processDefId).build(),
                    resourceId,
                    isGroup
            );

            Authorization.deleteRight(
                    RightTreeBuilder.builder().system().workflow().processes().history().custom(processDefId).build(),
                    resourceId,
                    isGroup
            );

            Authorization.deleteRight(
                    RightTreeBuilder.builder().system().workflow().processes().historyComments().custom(processDefId).build(),
                    resourceId,
                    isGroup
            );

            Authorization.deleteRight(
                    RightTreeBuilder.builder().system().workflow().processes().processDashboard().custom(processDefId).build(),
                    resourceId,
                    isGroup
            );

            Authorization.deleteRight(
                    RightTreeBuilder.builder().system().workflow().processes().processVisibility().custom(processDefId).build(),
                    resourceId,
                    isGroup
            );

            // Called with the id alone, without isGroup, after the eight deletes; the dashboard
            // cache is invalidated last.
            Authorization.clearRightsTree(resourceId);
            userSystemDashboardCache.invalidateForResource(resourceId, isGroup);
        }
    }

    /**
     * Asks Authorization.checkRight about each of the eight process-wide paths, with false as the
     * fourth argument, and treats any non-zero result as holding the right. The returned map
     * always has all eight enum names as keys. SQLException passes through to the caller, unlike
     * the private checkRight below, which wraps it.
     */
    private Map<String, Boolean> getHasGlobalProcessRightsForResource(String resourceId, Boolean isGroup) throws SQLException {
        Map<String, Boolean> globalProcessRights = new HashMap<>();

        boolean viewRight = Authorization.checkRight(
                RightTreeBuilder.builder().system().workflow().processes().view().build(), resourceId, isGroup, false) != 0;

        boolean createRight = Authorization.checkRight(
                RightTreeBuilder.builder().system().workflow().processes().create().build(), resourceId, isGroup, false) != 0;

        boolean deleteRight = Authorization.checkRight(
                RightTreeBuilder.builder().system().workflow().processes().delete().build(), resourceId, isGroup, false) != 0;

        boolean statsRight = Authorization.checkRight(
                RightTreeBuilder.builder().system().workflow().processes().stats().build(), resourceId, isGroup, false) != 0;

        boolean historyRight = Authorization.checkRight(
                RightTreeBuilder.builder().system().workflow().processes().history().build(), resourceId, isGroup, false) != 0;

        boolean historyCommentsRight = Authorization.checkRight(
                RightTreeBuilder.builder().system().workflow().processes().historyComments().build(), resourceId, isGroup, false) != 0;

        boolean processDashboardAccessRight = Authorization.checkRight(
                RightTreeBuilder.builder().system().workflow().processes().processDashboard().build(), resourceId, isGroup, false) != 0;

        boolean processVisibilityRight = Authorization.checkRight(
                RightTreeBuilder.builder().system().workflow().processes().processVisibility().build(), resourceId, isGroup, false) != 0;

        // Keys are the enum names, matching the lookups in add and edit.
        globalProcessRights.put(ProcessRight.VIEW.name(), viewRight);
        globalProcessRights.put(ProcessRight.CREATE.name(), createRight);
        globalProcessRights.put(ProcessRight.DELETE.name(), deleteRight);
        globalProcessRights.put(ProcessRight.STATS.name(), statsRight);
        globalProcessRights.put(ProcessRight.HISTORY.name(), historyRight);
        globalProcessRights.put(ProcessRight.HISTORYCOMMENTS.name(), historyCommentsRight);
        globalProcessRights.put(ProcessRight.PROCESSDASHBOARD.name(), processDashboardAccessRight);
        globalProcessRights.put(ProcessRight.PROCESSVISIBILITY.name(), processVisibilityRight);

        return globalProcessRights;
    }

    /**
     * Sets the flag named by rightType on one DTO for each name in users. A name already in
     * protectionsMap has its existing DTO updated in place and is not returned. A new name gets a
     * fresh DTO that goes only into the returned map, so the caller must merge the result to keep
     * it. An unknown rightType matches none of the eight ifs and sets no flag.
     */
    private HashMap<String, ProcessProtectionDto> addUsersToProcessRightHashMap(HashMap<String, ProcessProtectionDto> protectionsMap,
        Set<String> users, String rightType) {
        HashMap<String, ProcessProtectionDto> helperMap = new HashMap<>();
        for (String username : users) {
            ProcessProtectionDto processProtection;
            if (protectionsMap.containsKey(username)) {
                processProtection = protectionsMap.get(username);
            } else {
                processProtection = new ProcessProtectionDto(username);
                helperMap.put(username, processProtection);
            }

            if (rightType.equals(ProcessRight.VIEW.name())) {
                processProtection.setHasPreviewRight(true);
            }

            if (rightType.equals(ProcessRight.CREATE.name())) {
                processProtection.setHasCreatingRight(true);
            }

            if (rightType.equals(ProcessRight.DELETE.name())) {
                processProtection.setHasDeletingRight(true);
            }

            if (rightType.equals(ProcessRight.STATS.name())) {
                processProtection.setHasStatisticsRight(true);
            }

            if (rightType.equals(ProcessRight.HISTORY.name())) {
                processProtection.setHasProcessHistoriesRight(true);
            }

            if (rightType.equals(ProcessRight.HISTORYCOMMENTS.name())) {
                processProtection.setHasHistoryCommentsRight(true);
            }

            if (rightType.equals(ProcessRight.PROCESSDASHBOARD.name())) {
                processProtection.setHasProcessDashboardAccessRight(true);
            }

            if (rightType.equals(ProcessRight.PROCESSVISIBILITY.name())) {
                processProtection.setHasProcessVisibilityRight(true);
            }
        }

        return helperMap;
    }

    /**
     * Wraps Authorization.checkRight for use by getProcessRights. It inverts skipGroupsCheck
     * before passing it on, and turns SQLException into a ServiceException with a localized
     * message, keeping the original as the cause.
     */
    private int checkRight(String rightLevel, String resourceId, boolean isResourceAGroup, boolean skipGroupsCheck) {
        try {
            return Authorization.checkRight(rightLevel, resourceId, isResourceAGroup, !skipGroupsCheck);
        } catch (SQLException e) {
            throw new ServiceException(messageHelper.getMessage("Problem_przy_polaczeniu_baza_danych"), e);
        }
    }

    /**
     * Splits one holder's merged per-process flags into up to two DTOs by comparing each flag with
     * the process-wide check for the same kind. A flag whose check is non-zero moves to a new DTO
     * marked not global; flags whose check is zero stay on the map entry, which is marked global.
     * Example: alice holds VIEW and CREATE, the view check is non-zero and the create check is
     * zero. She yields one DTO with CREATE and isGlobal true, and one with VIEW and isGlobal
     * false. The map entry itself is changed and returned, not copied.
     */
    private List<ProcessProtectionDto> getProcessRights(String processDefId, String username,
        HashMap<String, ProcessProtectionDto> protections, Boolean isGroup) {
        List<ProcessProtectionDto> processRights = new ArrayList<>();

        // skipGroupsCheck is !isGroup and checkRight inverts it again, so Authorization receives
        // isGroup as its fourth argument: false for users and true for groups.
        int viewRight = checkRight(
                RightTreeBuilder.builder().system().workflow().processes().view().build(), username, isGroup, !isGroup);

        int createRight = checkRight(
                RightTreeBuilder.builder().system().workflow().processes().create().build(), username, isGroup, !isGroup);

        int deleteRight = checkRight(
                RightTreeBuilder.builder().system().workflow().processes().delete().build(), username, isGroup, !isGroup);

        int statsRight = checkRight(
                RightTreeBuilder.builder().system().workflow().processes().stats().build(), username, isGroup, !isGroup);

        int historyRight = checkRight(
                RightTreeBuilder.builder().system().workflow().processes().history().build(), username, isGroup, !isGroup);

        int historyCommentsRight = checkRight(
                RightTreeBuilder.builder().system().workflow().processes().historyComments().build(), username, isGroup, !isGroup);

        int processDashboardAccessRight = checkRight(
                RightTreeBuilder.builder().system().workflow().processes().processDashboard().build(), username, isGroup, !isGroup);

        int processVisibilityRight = checkRight(
                RightTreeBuilder.builder().system().workflow().processes().processVisibility().build(), username, isGroup, !isGroup);

        // Present because the caller iterates this map's own keys. All flags are copied into
        // locals before any is cleared, so clearing one does not affect the later tests.
        ProcessProtectionDto processRight = protections.get(username);
        boolean procView = processRight.getHasPreviewRight();
        boolean procCreate = processRight.getHasCreatingRight();
        boolean procDelete = processRight.getHasDeletingRight();
        boolean procStats = processRight.getHasStatisticsRight();
        boolean procHist = processRight.getHasProcessHistoriesRight();
        boolean procHistComments = processRight.getHasHistoryCommentsRight();
        boolean procDashboardAccess = processRight.getHasProcessDashboardAccessRight();
        boolean procVisibility = processRight.getHasProcessVisibilityRight();

        // Created by the first flag that moves, so it stays null when no flag set for the process
        // has a non-zero process-wide check.
        ProcessProtectionDto partRight = null;

        // A non-zero result means the holder has the process-wide right in the mode checked, so
        // the per-process flag moves from processRight to partRight.
        if (procView && !(viewRight == 0)) {
            partRight = new ProcessProtectionDto(username);
            partRight.setHasPreviewRight(true);
            processRight.setHasPreviewRight(false);
        }

        if (procCreate && !(createRight == 0)) {
            if (partRight == null) {
                partRight = new ProcessProtectionDto(username);
            }

            partRight.setHasCreatingRight(true);
            processRight.setHasCreatingRight(false);
        }

        if (procDelete && !(deleteRight == 0)) {
            if (partRight == null) {
                partRight = new ProcessProtectionDto(username);
            }

            partRight.setHasDeletingRight(true);
            processRight.setHasDeletingRight(false);
        }

        if (procStats && !(statsRight == 0)) {
            if (partRight == null) {
                partRight = new ProcessProtectionDto(username);
            }

            partRight.setHasStatisticsRight(true);
            processRight.setHasStatisticsRight(false);
        }

        if (procHist && !(historyRight == 0)) {
            if (partRight == null) {
                partRight = new ProcessProtectionDto(username);
            }

            partRight.setHasProcessHistoriesRight(true);
            processRight.setHasProcessHistoriesRight(false);
        }

        if (procHistComments && !(historyCommentsRight == 0)) {
            if (partRight == null) {
                partRight = new ProcessProtectionDto(username);
            }

            partRight.setHasHistoryCommentsRight(true);
            processRight.setHasHistoryCommentsRight(false);
        }

        if (procDashboardAccess && !(processDashboardAccessRight == 0)) {
            if (partRight == null) {
                partRight = new ProcessProtectionDto(username);
            }

            partRight.setHasProcessDashboardAccessRight(true);
            processRight.setHasProcessDashboardAccessRight(false);
        }

        if (procVisibility && !(processVisibilityRight == 0)) {
            if (partRight == null) {
                partRight = new ProcessProtectionDto(username);
            }

            partRight.setHasProcessVisibilityRight(true);
            processRight.setHasProcessVisibilityRight(false);
        }

        // The entry is kept as the global one only if at least one flag survived the moves above;
        // a holder whose flags all moved yields just the partial entry.
        if (processRight.getHasPreviewRight()
                || processRight.getHasCreatingRight()
                || processRight.getHasDeletingRight()
                || processRight.getHasStatisticsRight()
                || processRight.getHasProcessHistoriesRight()
                || processRight.getHasHistoryCommentsRight()
                || processRight.getHasProcessDashboardAccessRight()
                || processRight.getHasProcessVisibilityRight()) {
            processRight.setIsGroup(isGroup);
            processRight.setProcessDefId(processDefId);
            processRight.setIsGlobal(true);
            processRights.add(processRight);
        }

        // Holder kind and process id are set on both entries here, because
        // addUsersToProcessRightHashMap set only the name and flags.
        if (partRight != null) {
            partRight.setIsGroup(isGroup);
            partRight.setProcessDefId(processDefId);
            partRight.setIsGlobal(false);
            processRights.add(partRight);
        }

        return processRights;
    }
}
