/*
 * Stores and queries substitutions, in which a substitute user acts for a substituted user,
 * optionally only within one process definition, one role and a date range. The add, update and
 * delete entry points check whether the logged-in user is an admin to pick an audit type, do the
 * work, write one success or failure audit entry and rethrow caught failures as
 * SubstitutionException. Adding validates the record, asks the SubstitutionHook for approval, then
 * either stores the record directly or merges it with overlapping records for the same pair of
 * users, deleting the records the result covers. Read queries build Hibernate DetachedCriteria,
 * mostly limited to records active at the moment of the call and with users and role fetched by
 * join. Recursive lookups follow chains of substitutions, sharing a list of visited user names
 * that stops cycles, and process lookups first climb the Shark requester chain to its topmost
 * process.
 */
package com.valdador.pwfl.administration.substitution;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.substitution.exception.SubstitutionException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.hook.exception.HookExecutorException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.util.SessionUtils;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.WfActivityWrapper;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfRequester;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Registered as the Spring bean substitutionService and offered as the SubstitutionService
 * implementation; it holds only injected collaborators, so calls share no in-memory state and meet
 * only through the database.
 */
@Slf4j
@Service("substitutionService")
@Provides(SubstitutionService.class)
public class SubstitutionServiceImpl implements SubstitutionService {

    @Autowired
    private SubstitutionDao substitutionDao;
    /**
     * Runs every criteria query built here, while substitutionDao does the writes and the single
     * load by id.
     */
    @Autowired
    private SubstitutionFinder substitutionFinder;
    @Autowired
    private UserService userService;
    /**
     * Supplies the SubstitutionHook that can veto an addition, restrict who may be a substitute
     * and be told when a record is added.
     */
    @Autowired
    private HookRegistry hookRegistry;
    @Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private SubstitutionSearchHelper substitutionSearchHelper;

    /**
     * Same audit and exception behaviour as addSubstitution; only the adding type is dropped.
     */
    @Transactional
    public void createSubstitution(Substitution substitution) {
    	addSubstitution(substitution);
    }
    
    @Override
    @Transactional
    public SubstitutionAddingType addSubstitution(final Substitution substitution) {
		// Taken before any work so the audit entry spans validation, hook calls and database
		// writes.
		Date started = new Date();

    	// Chosen before the try block so a failure entry gets the same type; an SQLException in
    	// isAdmin surfaces as SubstitutionException before the try and leaves no audit entry.
    	AuditTypes auditType = isAdmin(SessionUtils.getLoggedUserNameOrUnknown()) ? AuditTypes.AUDIT_ADD_DELEGATION
    			: AuditTypes.AUDIT_ADD_DELEGATION_BY_USER;

    	try {
            // false marks the input as a new record, so when nothing overlaps it is saved rather
            // than updated.
            SubstitutionAddingType addingType = addSubstitution(substitution, false);

            Map<String, Object> auditParams = buildAuditParams(substitution);
            // Records whether the input was stored as is, merged or absorbed into an existing
            // record.
            auditParams.put("addingType", addingType.toString());

    		audit(started, true, auditType, auditParams);

            return addingType;

    	} catch (HookExecutorException | IllegalArgumentException e) {
    		
    		// Spring Assert failures and the date and role checks throw IllegalArgumentException
    		// and a hook veto throws HookExecutorException, so every validation or veto failure is
    		// audited here with the input's fields plus the message.
    		audit(started, false, auditType, buildAuditParamsWithException(substitution, e));
    		
    		// Callers see a single exception type, with the original as its cause.
    		throw new SubstitutionException(e.getMessage(), e);
    	}
	}
    
    @Transactional
    public Map<Long, SubstitutionAddingType> addSubstitutions(List<Substitution> substitutions) {
    	Map<Long, SubstitutionAddingType> result = new HashMap<>();
    	for (Substitution substitution: substitutions) {
    		SubstitutionAddingType substitutionAddingType = addSubstitution(substitution);
            // The key is the input's id read after its call; inputs with equal ids overwrite each
            // other, the last one winning.
            result.put(substitution.getId(), substitutionAddingType);
        }
    	return result;
    }

    @Transactional
    public void deleteSubstitution(Long substitutionId) {
        Date started = new Date();

        AuditTypes auditType = isAdmin(SessionUtils.getLoggedUserNameOrUnknown()) ? AuditTypes.AUDIT_DELETE_DELEGATION
                : AuditTypes.AUDIT_DELETE_DELEGATION_BY_USER;

        try {
            // Loaded with users and role fetched, which the permission check and the audit
            // parameters both read.
            Substitution substitution = getSubstitution(substitutionId);
            // A missing record becomes ServiceException, which the catch below audits with only
            // the requested id.
            if (substitution == null) {
                throw new ServiceException(messageHelper.getMessage("Zastepstwo_o_podanym_id_nie_istnieje"));
            }
            deleteSubstitutionInternal(substitution);

            audit(started, true, auditType, buildAuditParams(substitution));

        } catch (HookExecutorException | IllegalArgumentException | ServiceException e) {
            // Built from scratch because the record may not exist; only the id and the message are
            // logged.
            Map<String, Object> params = new HashMap<>();
            params.put("userDelegationId", substitutionId);
            params.put("ERROR_MESSAGE", e.getLocalizedMessage());

            audit(started, false, auditType, params);

            throw new SubstitutionException(e.getMessage(), e);
        }
    }

    @Transactional
    public void deleteSubstitution(Substitution substitution) {
        Date started = new Date();

        AuditTypes auditType = isAdmin(SessionUtils.getLoggedUserNameOrUnknown()) ? AuditTypes.AUDIT_DELETE_DELEGATION
                : AuditTypes.AUDIT_DELETE_DELEGATION_BY_USER;

        try {
            deleteSubstitutionInternal(substitution);

            audit(started, true, auditType, buildAuditParams(substitution));

        } catch (HookExecutorException | IllegalArgumentException e) {
            audit(started, false, auditType, buildAuditParamsWithException(substitution, e));

            throw new SubstitutionException(e.getMessage(), e);
        }
    }

    /**
     * The permission check runs before the delete, so a denied user changes nothing.
     */
    private void deleteSubstitutionInternal(Substitution substitution) {
        if (!isSubstitutionDeletable(substitution)) {
            throw new SubstitutionException(messageHelper.getMessage(
                    "Uzytkownik_nie_ma_uprawnien_do_usuwania_zastepstwa_o_id", new Object[] { substitution.getId() }));
        }
        substitutionDao.delete(substitution);
    }

    /**
     * Reads the user name from the session attribute username of the current request; with no
     * request bound to the thread, the user name stays empty and the caller counts as admin, so
     * the result is true.
     */
    public boolean isSubstitutionDeletable(Substitution substitution) {
        String userName = "";
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        boolean isAdmin;
        if (attributes == null) {
            isAdmin = true;
        } else {
            userName = (String) attributes.getAttribute("username", RequestAttributes.SCOPE_SESSION);
            isAdmin = isAdmin(userName);
        }
        // True when the user is either side of the substitution, or is an admin.
        return checkUser(userName, substitution) || isAdmin;
    }

    private boolean checkUser(String userName, Substitution substitution) {
        return substitution.getSubstitute().getUserName().equals(userName)
                || substitution.getSubstituted().getUserName().equals(userName);
    }

    @Transactional
    public void updateSubstitution(Substitution substitution) {
        Date started = new Date();

        AuditTypes auditType = isAdmin(SessionUtils.getLoggedUserNameOrUnknown()) ? AuditTypes.AUDIT_UPDATE_DELEGATION
                : AuditTypes.AUDIT_UPDATE_DELEGATION_BY_USER;

        try {
            addSubstitution(substitution, true);

            audit(started, true, auditType, buildAuditParams(substitution));

        } catch (HookExecutorException | IllegalArgumentException e) {
            audit(started, false, auditType, buildAuditParamsWithException(substitution, e));

            throw new SubstitutionException(e.getMessage(), e);
        }
    }

    @Transactional
    public Substitution getSubstitution(Long substitutionId) {
        // Fetches the three associations eagerly; callers here treat a null result as not found.
        return substitutionDao.get(substitutionId, new String[] { "substitute", "substituted", "role" });
    }

    @Transactional
    public List<Substitution> getSubstitutions() {
        DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
        addCurrentDateRestrictions(dc);

        dc.addOrder(Order.desc("id"));
        addJoins(dc);

        return substitutionFinder.findByCriteria(dc);
    }

    @Transactional
    public List<Substitution> getSubstitutions(String userName) {
        DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
        addCurrentDateRestrictions(dc);

        Disjunction or = Restrictions.disjunction();
        dc.createAlias("substituted", "substituted");
        or.add(Restrictions.eq("substituted.userName", userName));
        dc.createAlias("substitute", "substitute");
        or.add(Restrictions.eq("substitute.userName", userName));
        dc.add(or);

        addJoins(dc);
        dc.addOrder(Order.desc("id"));

        return substitutionFinder.findByCriteria(dc);
    }

    @Override
    public CountedResult<SubstitutionDto> findSubstitutions(String username, String displayType, Integer start,
            Integer limit, String sortBy, SortDirection sortDirection) {
        // Sorting and paging are fixed before the dispatch, so every finder branch receives the
        // same Pagination.
        Pagination pagination = Pagination.create(new Sorter(sortBy, sortDirection), start, limit);
        // Null when the period parameter is unset; it is passed to the finder unchanged.
        LocalDate fromDate = getSubstitutionsPeriod();

        CountedResult<Substitution> substitutions = null;

        // displayType must equal one of the four SubstitutionType names; any other value,
        // including a case variant, raises ServiceException.
        if (displayType.equals(SubstitutionType.ALL.toString())) {
            substitutions = substitutionFinder.findAll(fromDate, pagination);
        } else if (displayType.equals(SubstitutionType.USER.toString())) {
            substitutions = substitutionFinder.findAllForUser(username, fromDate, pagination);
        } else if (displayType.equals(SubstitutionType.OU.toString())) {
            // OU and SUBOU make the same finder call and differ only in its boolean flag.
            substitutions = substitutionFinder.findSubstitutionsForUserOus(username, fromDate, false, pagination);
        } else if (displayType.equals(SubstitutionType.SUBOU.toString())) {
            substitutions = substitutionFinder.findSubstitutionsForUserOus(username, fromDate, true, pagination);
        } else {
            throw new ServiceException("Nieobsługiwana wartość parametru DelegationType: " + displayType);
        }

        // Only the page's entities are converted; the finder's total is passed through unchanged.
        List<SubstitutionDto> substitutionDtos = SubstitutionDto.build(substitutions.getData());
        return new CountedResult<SubstitutionDto>(substitutions.getTotal(), substitutionDtos);
    }

    /**
     * Delegates with onlyActive set to false.
     */
    public CountedResult<SubstitutionDto> findSubstitutionsByFilters(String username, String displayType,
            SubstitutionFormDto substitutionFormDto, Integer start, Integer limit, String sortBy,
            SortDirection sortDirection) {

        return findSubstitutionsByFilters(username, displayType, substitutionFormDto, start, limit, sortBy,
                sortDirection, false);
    }

    public CountedResult<SubstitutionDto> findSubstitutionsByFilters(String username, String displayType,
            SubstitutionFormDto substitutionFormDto, Integer start, Integer limit, String sortBy,
            SortDirection sortDirection, Boolean onlyActive) {

        return substitutionSearchHelper.findSubstitutions(username, displayType, substitutionFormDto, start, limit,
                sortBy, sortDirection, onlyActive);
    }

    @Transactional
    public List<Substitution> getSubstitutionsForSubstituted(String userName) {
        DetachedCriteria dc = prepareCriteriaForUserSubstitutions(userName, null, null);
        dc.addOrder(Order.desc("id"));
        return substitutionFinder.findByCriteria(dc);
    }

    @Transactional
    public List<Substitution> getSubstitutionsForSubstitute(String userName) {
        DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
        dc.createAlias("substitute", "substitute");
        dc.add(Restrictions.eq("substitute.userName", userName));
        addCurrentDateRestrictions(dc);
        addJoins(dc);
        dc.addOrder(Order.desc("id"));
        return substitutionFinder.findByCriteria(dc);
    }

    /*
     * Active substitutions in which the user substitutes someone, followed
     * recursively through the substituted users.
     */
    @Transactional
    public List<Substitution> getRecursiveSubstitutionsForSubstitute(String userName) {
        List<String> foundUserNames = new ArrayList<>();
        // Seeding the visited list with the starting user stops a chain that leads back to them.
        foundUserNames.add(userName);
        return getRecursiveSubstitutionsForSubstitute(getSubstitutionsForSubstitute(userName), foundUserNames);
    }

    /**
     * Depth-first: each substituted user not yet visited is added, marked and then searched as a
     * substitute in turn. Example: A substitutes B, B substitutes C, C substitutes A; starting at
     * A yields A-for-B and B-for-C, and C-for-A is skipped because A is visited. The visited list
     * is shared across branches, so a user reached twice is followed only once.
     */
    private List<Substitution> getRecursiveSubstitutionsForSubstitute(List<Substitution> substitutions, List<String> foundUserNames) {
        List<Substitution> subs = new ArrayList<>();
        for (Substitution substitution : substitutions) {
            String userName = substitution.getSubstituted().getUserName();
            if (foundUserNames.contains(userName)) continue;
            subs.add(substitution);
            foundUserNames.add(userName);
            List<Substitution> subSubstitutions = getSubstitutionsForSubstitute(userName);
            if (CollectionUtils.isNotEmpty(subSubstitutions)) {
                subs.addAll(getRecursiveSubstitutionsForSubstitute(subSubstitutions, foundUserNames));
            }
        }
        return subs;
    }

    /*
     * Substitutes of the given user, followed recursively through the
     * substitutes' own substitutions.
     */
    @Transactional
    public List<User> getSubstituteUsers(String userName) {
        // Returns an empty list without querying for a null or blank name.
        if (StringUtils.isBlank(userName)) {
            return new ArrayList<>();
        }
        List<String> foundUserNames = new ArrayList<>();
        foundUserNames.add(userName);
        // The same walk in the other direction: starting at the substituted user, it follows each
        // substitute's own substitutions.
        List<Substitution> substitutions = getRecurrentSubstitutions(getSubstitutionsForSubstituted(userName),
                foundUserNames);
        return getSubstituteUsers(substitutions);
    }

    /**
     * Mirrors the walk above along the substitute side: each substitute not yet visited is added,
     * marked and then looked up as a substituted user.
     */
    private List<Substitution> getRecurrentSubstitutions(List<Substitution> substitutions, List<String> foundUserNames) {
        List<Substitution> subs = new ArrayList<>();
        for (Substitution substitution : substitutions) {
            String userName = substitution.getSubstitute().getUserName();
            if (foundUserNames.contains(userName)) continue;
            subs.add(substitution);
            foundUserNames.add(userName);
            List<Substitution> subSubstitutions = getSubstitutionsForSubstituted(userName);
            if (CollectionUtils.isNotEmpty(subSubstitutions)) {
                subs.addAll(getRecurrentSubstitutions(subSubstitutions, foundUserNames));
            }
        }
        return subs;
    }

    /*
     * Substitutes of the given user valid for the process with processId
     * (resolved to its topmost requester process definition).
     */
    @Transactional
    public List<User> getSubstituteUsersForProcess(String userName, String processId) {
        // The running process id is first resolved to a process definition id; Shark failures
        // surface as ServiceException.
        String processDefId = findRequesterProcess(processId);
        return getSubstituteUsersForProcessType(userName, processDefId);
    }

    /*
     * Substitutes of the given user valid for the process with processId and
     * given role.
     */
    @Transactional
    public List<User> getSubstituteUsersForProcess(String userName, String processId, Role role) {
        String processDefId = findRequesterProcess(processId);
        return getSubstituteUsersForProcessType(userName, processDefId, role);
    }

    /*
     * Substitutes of the given user valid for processes of given type.
     */
    @Override
    @Transactional
    public List<User> getSubstituteUsersForProcessType(String userName, String processDefId) {
        // Seeded with the user so a chain that returns to them ends.
        List<String> foundUsernames = new ArrayList<>();
        foundUsernames.add(userName);
        // Matches records with no process or with this process, active now, where the user is the
        // one substituted.
        DetachedCriteria dc = prepareCriteriaForUserSubstitutions(userName, processDefId, null);
        List<Substitution> substitutions = getRecurrentSubstitutionsForProcess(substitutionFinder.findByCriteria(dc),
                processDefId, null, foundUsernames);
        return getSubstituteUsers(substitutions);
    }

    /*
     * Substitutes of the given user valid for processes of given type and
     * role.
     */
    @Override
    @Transactional
    public List<User> getSubstituteUsersForProcessType(String userName, String processDefId, Role role) {
        List<String> foundUserNames = new ArrayList<>();
        foundUserNames.add(userName);
        // Adds the role filter: records with no role or with this role's id.
        DetachedCriteria dc = prepareCriteriaForUserSubstitutions(userName, processDefId, role);
        List<Substitution> substitutions = getRecurrentSubstitutionsForProcess(substitutionFinder.findByCriteria(dc),
                processDefId, role, foundUserNames);
        return getSubstituteUsers(substitutions);
    }

    /**
     * Every level reuses the same processDefId and role, so a chain is followed only through
     * records valid for that process and role.
     */
    private List<Substitution> getRecurrentSubstitutionsForProcess(List<Substitution> substitutions, String processDefId,
            Role role, List<String> foundUsernames) {
        List<Substitution> subs = new ArrayList<>();
        for (Substitution substitution : substitutions) {
            List<Substitution> subSubstitutions = new ArrayList<>();
            String userName = substitution.getSubstitute().getUserName();
            // A substitute already visited is neither returned again nor followed.
            if (foundUsernames.contains(userName)) continue;
            subs.add(substitution);
            foundUsernames.add(userName);
            DetachedCriteria dc = prepareCriteriaForUserSubstitutions(userName, processDefId, role);
            subSubstitutions = substitutionFinder.findByCriteria(dc);
            if (CollectionUtils.isNotEmpty(subSubstitutions)) {
                subs.addAll(getRecurrentSubstitutionsForProcess(subSubstitutions, processDefId, role, foundUsernames));
            }
        }
        return subs;
    }

    /**
     * Runs the lookup inside a Shark transaction from TransactionWrapper; any failure, including
     * SubstitutionException for a missing process, is wrapped first inside the callback and again
     * here with the localized message.
     */
    private String findRequesterProcess(final String processId) {
        try {
            return (String)TransactionWrapper.get().doInSharkTransaction((TransactionWrapper.SharkCallable) transaction -> {
                try {
                    return findRequesterProcess(transaction, processId);
                } catch (Exception e1) {
                    throw new ServiceException("Nie udało się pobrać nadrzędnego procesu", e1);
                }
            });
        } catch (Exception e) {
            throw new ServiceException(messageHelper.getMessage("Nie_dalo_sie_pobrac_nadrzednego_procesu"), e);
        }
    }

    /**
     * When the process was started by an activity of another process, the search repeats on that
     * parent's key, so the result is the definition id of the topmost process. Example: subprocess
     * P2 started from an activity of P1 returns P1's definition id.
     */
    private String findRequesterProcess(SharkTransaction st, String processId) throws BaseException, NotConnected {
        WfProcess wp = SharkUtils.getExecutionAdministration().getProcess(st, processId);
        if (wp == null) {
            throw new SubstitutionException(messageHelper.getMessage("Proces_o_id_nie_istnieje", new Object[] { processId }));
        }
        // Derived from the process manager's name through SharkUtilities; overwritten below when a
        // parent process exists.
        String procDefId = SharkUtilities.getProcessMgrProcDefId(wp.manager(st).name(st));
        WfRequester requester = wp.requester(st);
        if (requester instanceof WfActivityWrapper) {
            WfActivityWrapper req = (WfActivityWrapper)requester;
            WfProcess wfProcess = req.container(st);
            String parentProcessId = wfProcess.key(st);
            procDefId = findRequesterProcess(st, parentProcessId);
        }
        return procDefId;
    }

    @Transactional
    public boolean isSubstitutionOverlapping(Substitution substitution) {
        List<Substitution> overlapped = substitutionFinder.findOverlappedSubstitutions(substitution);
        return !CollectionUtils.isEmpty(overlapped);
    }

    @Override
    @Transactional
    public void transferSubstitute(String sourceUserName, String targetUserName) {
        LocalDateTime currentDate = new LocalDateTime();
        User targetUser = this.userService.getUser(targetUserName, new String[0]);
        // A missing target raises IllegalArgumentException before any record is changed.
        Assert.notNull(targetUser, this.messageHelper.getMessage("Uzytkownik_nie_istnieje", new Object[] { targetUserName }));

        List<Substitution> activeSubstitutions = getSubstitutionsForSubstitute(sourceUserName);
        for (Substitution substitution : activeSubstitutions) {
            // Kept before being overwritten so the copy inherits the original end, including null
            // for open-ended.
            LocalDateTime finishDate = substitution.getFinishDate();
            // Ending one millisecond before now means the current-date query, which is inclusive
            // at both ends, matches only the new copy from this instant.
            substitution.setFinishDate(currentDate.minusMillis(1), false);
            this.substitutionDao.update(substitution);

            // A fresh object with no id, so save inserts a new row that copies the scope and the
            // substituted user.
            Substitution newSubstitution = new Substitution();
            newSubstitution.setProcessDefId(substitution.getProcessDefId());
            newSubstitution.setRole(substitution.getRole());
            newSubstitution.setSubstitute(targetUser);
            newSubstitution.setSubstituted(substitution.getSubstituted());
            newSubstitution.setStartDate(currentDate);
            newSubstitution.setFinishDate(finishDate);
            this.substitutionDao.save(newSubstitution);
        }

        // Records starting strictly after now are reassigned in place, since they have not begun
        // and need no split.
        List<Substitution> furtureSubstitutions = getFutureSubstitutionsForSubstitute(sourceUserName);
        for (Substitution substitution : furtureSubstitutions) {
            substitution.setSubstitute(targetUser);
            this.substitutionDao.update(substitution);
        }
    }

    private List<Substitution> getFutureSubstitutionsForSubstitute(String userName) {
        LocalDateTime currentDate = new LocalDateTime();

        DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
        dc.createAlias("substitute", "substitute");
        dc.add(Restrictions.eq("substitute.userName", userName));
        // lStartDate is compared as epoch milliseconds; no finish filter or ordering applies.
        dc.add(Restrictions.gt("lStartDate", currentDate.toDateTime().getMillis()));

        addJoins(dc);

        return this.substitutionFinder.findByCriteria(dc);
    }

    /**
     * Shared by the substituted-side lookups: process and role scope, optional substituted user,
     * active now, associations fetched.
     */
    private DetachedCriteria prepareCriteriaForUserSubstitutions(String userName, String processDefId, Role role) {
        DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
        addProcessAndRoleRestrictions(processDefId, role, dc);
        // A blank userName adds no user filter at all.
        if (StringUtils.isNotBlank(userName)) {
            dc.createAlias("substituted", "substituted");
            dc.add(Restrictions.eq("substituted.userName", userName));
        }
        addCurrentDateRestrictions(dc);
        addJoins(dc);
        return dc;
    }

    /**
     * Records without processDefId or role match any requested process or role. A blank
     * processDefId or a null role adds no restriction, so records of every scope match.
     */
    private void addProcessAndRoleRestrictions(String processDefId, Role role, DetachedCriteria dc) {
        if (StringUtils.isNotBlank(processDefId)) {
            Disjunction or = Restrictions.disjunction();
            or.add(Restrictions.isNull("processDefId"));
            or.add(Restrictions.eq("processDefId", processDefId));
            dc.add(or);
        }
        if (role != null) {
            Disjunction or = Restrictions.disjunction();
            // Criteria aliases default to an inner join, which would drop role-less rows before
            // isNull could match them, so a left outer join is required here.
            dc.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);
            or.add(Restrictions.isNull("role"));
            or.add(Restrictions.eq("role.id", role.getId()));
            dc.add(or);
        }
    }

    /**
     * Keeps the order of the substitutions, one user per record.
     */
    private List<User> getSubstituteUsers(List<Substitution> substitutions) {
        List<User> users = new ArrayList<User>();
        for (Substitution substitution : substitutions) {
            users.add(substitution.getSubstitute());
        }
        return users;
    }

    /**
     * The date check runs first because it can fill in a missing start date, which the range query
     * later dereferences.
     */
    private void validateSubstitution(Substitution substitution) {
        validateSubstitutionDate(substitution);
        validateSubstitutionUsers(substitution);
        validateSubstitutionRole(substitution);
    }

    private void validateSubstitutionUsers(Substitution substitution) {
        User substitute = substitution.getSubstitute();
        Assert.notNull(substitute, this.messageHelper.getMessage("substitution.noSubstitute"));
        User substituted = substitution.getSubstituted();
        Assert.notNull(substituted, this.messageHelper.getMessage("substitution.noSubstituted"));
        // Compares names, so the same person cannot be both substitute and substituted.
        Assert.isTrue(!substitute.getUserName().equals(substituted.getUserName()), this.messageHelper.getMessage("substitution.theSame"));
        Assert.isTrue(checkSubstituteIsProper(substituted, substitute), this.messageHelper.getMessage("Nie_udalo_sie_dodac_zastepstwa"));
    }

    /**
     * The hook returns the allowed substitutes for the substituted user as seen by the logged-in
     * user; a null or empty list allows anyone. Example: a list of X and Y accepts substitute Y
     * and rejects Z.
     */
    private boolean checkSubstituteIsProper(User substituted, User substitute) {
        boolean substituteValid = true;
        List<User> users = this.hookRegistry.invoke(SubstitutionHook.class)
                .getSubstitutes(SessionUtils.getLoggedUserNameOrUnknown(), substituted.getUserName());
        if (CollectionUtils.isNotEmpty(users)) {
            substituteValid = false;
            for (User user : users) {
                if (user.getUserName().equals(substitute.getUserName())) {
                    substituteValid = true;
                    return substituteValid;
                }
            }

        }
        return substituteValid;
    }

    /**
     * A role needs a process: a role without a record processDefId is rejected, and a role bound
     * to a process must match the record's process. A role whose own processDefId is null fits any
     * process.
     */
    private void validateSubstitutionRole(Substitution substitution) {
        String processDefId = substitution.getProcessDefId();
        Role role = substitution.getRole();
        if (role == null)
            return;
        if (processDefId == null || (role.getProcessDefId() != null && !processDefId.equals(role.getProcessDefId())))
            throw new IllegalArgumentException(this.messageHelper.getMessage("substitution.incorrectRole"));
    }

    /**
     * A missing start becomes now and is written back to the record; a null finish means
     * open-ended, and a finish equal to the start passes because isBefore is strict.
     */
    private void validateSubstitutionDate(Substitution substitution) {
        LocalDateTime startDate = substitution.getStartDate();
        LocalDateTime finishDate = substitution.getFinishDate();
        LocalDateTime currentDate = new LocalDateTime();
        if (startDate == null) {
            startDate = currentDate;
            substitution.setStartDate(startDate);
        }
        if (finishDate != null && finishDate.isBefore(startDate)) {
            throw new IllegalArgumentException(this.messageHelper.getMessage("substitution.finish.date.erlier.than.start"));
        }
    }

    /**
     * Loads both users and the role in the same query, since callers read them right after, for
     * example in permission checks and audit parameters.
     */
    private void addJoins(DetachedCriteria dc) {
        dc.setFetchMode("substituted", FetchMode.JOIN);
        dc.setFetchMode("substitute", FetchMode.JOIN);
        dc.setFetchMode("role", FetchMode.JOIN);
    }

    private void addCurrentDateRestrictions(DetachedCriteria dc) {
        LocalDateTime date = new LocalDateTime();
        addDateRestrictions(dc, date);
    }

    /**
     * Active means lStartDate at or before the instant and lFinishDate null or at or after it,
     * both ends inclusive. Example: a record from 8:00 to 17:00 matches at 8:00 and at 17:00 but
     * not at 17:01.
     */
    private void addDateRestrictions(DetachedCriteria dc, LocalDateTime date) {
        Long lDate = date.toDateTime().getMillis();
        dc.add(Restrictions.le("lStartDate", lDate));
        Disjunction or = Restrictions.disjunction();
        or.add(Restrictions.isNull("lFinishDate"));
        or.add(Restrictions.ge("lFinishDate", lDate));
        dc.add(or);
    }

    /**
     * Validates, asks the hook, stores or merges, then notifies the hook; returns how the input
     * ended up in storage.
     */
    private SubstitutionAddingType addSubstitution(Substitution substitution, boolean existingSubstitution) {
        validateSubstitution(substitution);
        String userName = SessionUtils.getLoggedUserNameOrUnknown();

        SubstitutionHook substitutionHook = hookRegistry.invoke(SubstitutionHook.class);

        // A veto raises HookExecutorException, which the public callers audit and wrap.
        if (substitutionHook.confirmCreateSubstitution(userName, substitution)) {
            Substitution newSubstitution = substitution;
            SubstitutionAddingType substitutionAddingType = SubstitutionAddingType.SUBSTITUTION_NEW;

            // When the input overlaps nothing but its own stored row, it is stored as is: updated
            // when existingSubstitution is true, saved otherwise. When it overlaps something else,
            // its own stored row is removed and the merge saves a new record instead.
            List<Substitution> substitutionsInRange = new ArrayList<>(getSubstitutionsInRange(substitution));
            // When updating, this holds the record's own stored row, found by id, so it is not
            // treated as a conflicting record.
            List<Substitution> storedSubstitutions = new ArrayList<>();
            if (existingSubstitution) {
                substitutionsInRange.stream().filter(sub -> Objects.equals(sub.getId(), substitution.getId()))
                        .forEach(storedSubstitutions::add);
                substitutionsInRange.removeAll(storedSubstitutions);
            }
            
            if (substitutionsInRange.isEmpty()) {
            	if (existingSubstitution) {
                    this.substitutionDao.update(newSubstitution);
                } else {
                    this.substitutionDao.save(newSubstitution);
                }
            } else {
                // The record's own old row is removed before merging so it does not survive beside
                // the merged result.
                storedSubstitutions.forEach(sub -> substitutionDao.delete(sub));
                MergeSubstitutionsResult mergeSubstitutionsResult = mergeSubstitutions(substitution, substitutionsInRange);

                newSubstitution = mergeSubstitutionsResult.getSubstitution();
                substitutionAddingType = mergeSubstitutionsResult.getSubstitutionAddingType();
            }

            // The hook hears only of records that were actually stored, so input absorbed into an
            // existing record produces no notification.
            if ((substitutionAddingType == SubstitutionAddingType.SUBSTITUTION_NEW) ||
                    (substitutionAddingType == SubstitutionAddingType.SUBSTITUTION_MERGED)) {
                substitutionHook.substitutionAdded(userName, newSubstitution);
            }
            
            return substitutionAddingType;
            
        } else {
            throw new HookExecutorException("Nie_udalo_sie_dodac_zastepstwa");
        }
	}

	/**
	 * Candidates the input fits inside absorb it; candidates inside the input's scope are deleted
	 * and their dates widen the new record; narrower candidates are set aside. Example: input for
	 * any process on days 5 to 10 and a stored general record on days 1 to 7 give a new record for
	 * days 1 to 10, and the old one is deleted.
	 */
	private MergeSubstitutionsResult mergeSubstitutions(final Substitution substitution,
			List<Substitution> substitutionsInRange) {
		List<Substitution> skippedSubstitutions = new ArrayList<Substitution>();

		LocalDateTime earliestStartDate = substitution.getStartDate();
		LocalDateTime latestFinishDate = substitution.getFinishDate();
		List<Substitution> substitutionsToDelete = new LinkedList<Substitution>();

		for (Substitution substitutionInRange : substitutionsInRange) {
		    // The input is general but the candidate is process-specific, or the input has no role
		    // but the candidate has one; such a candidate is not merged by dates but may be
		    // deleted afterwards.
		    boolean skipSubstitution = (substitution.getProcessDefId() == null && substitutionInRange.getProcessDefId() != null) ||
		            (substitution.getRole() == null && substitutionInRange.getRole() != null);

		    if (skipSubstitution) {
                skippedSubstitutions.add(substitutionInRange);
            } else {
                // When the input lies inside a candidate's scope and dates, that candidate is
                // returned and nothing is saved or deleted.
                if (firstSubstitutionIsWithinProcessesOrRolesScopeOfSecond(substitution, substitutionInRange) &&
                        firstSubstitutionIsWithinDatesScopeOfSecond(substitution, substitutionInRange)) {
                    return new MergeSubstitutionsResult(substitutionInRange,
                            SubstitutionAddingType.SUBSTITUTION_WAS_CONTAINED_IN_OTHER);
                } else if (firstSubstitutionIsWithinProcessesOrRolesScopeOfSecond(substitutionInRange, substitution)) {
                    earliestStartDate = calculateEarliestStartDate(earliestStartDate, substitutionInRange);
                    latestFinishDate = calculateLatestFinishDate(latestFinishDate, substitutionInRange);
                    substitutionsToDelete.add(substitutionInRange);
                }
            }
		}

		substitutionsToDelete.forEach(sub -> substitutionDao.delete(sub));

		// Saved after the deletes, carrying the input's users and scope with the widened dates.
		Substitution newSubstitution = createSubstitution(substitution, earliestStartDate, latestFinishDate);
		substitutionDao.save(newSubstitution);

		// Narrower candidates whose dates lie within the new record are deleted; their count joins
		// the deletes in the classification.
		int deletedSkippedSubstitutions = clearSkippedSubstitutions(newSubstitution, skippedSubstitutions);
		int allDeletedSubstitutions = substitutionsToDelete.size() + deletedSkippedSubstitutions;

		SubstitutionAddingType substitutionAddingType = getSubstitutionAddingType(newSubstitution, substitution,
				substitutionsInRange.size(), allDeletedSubstitutions);

		return new MergeSubstitutionsResult(newSubstitution, substitutionAddingType);
	}

	/**
	 * True when the first record's scope fits inside the second's. A null processDefId means any
	 * process: P1 inside general gives true, and general inside P1 gives false. With equal
	 * processes, a second record without a role covers any role; otherwise the roles must be
	 * equal.
	 */
	private boolean firstSubstitutionIsWithinProcessesOrRolesScopeOfSecond(Substitution firstSubstitution,
			Substitution secondSubstitution) {
		String firstSubstitutionProcessDefId = firstSubstitution.getProcessDefId();
		Role firstSubstitutionRole = firstSubstitution.getRole();

		String secondSubstitutionProcessDefId = secondSubstitution.getProcessDefId();
		Role secondSubstitutionRole = secondSubstitution.getRole();

		if (firstSubstitutionProcessDefId == null || secondSubstitutionProcessDefId == null) {
			return secondSubstitutionProcessDefId == null;
		}

		if (!Objects.equals(firstSubstitutionProcessDefId, secondSubstitutionProcessDefId)) {
			return false;
		}

		if (secondSubstitutionRole == null) {
			return true;
		}

		return Objects.equals(firstSubstitutionRole, secondSubstitutionRole);
	}
	
	/**
	 * True when the first record's dates lie within the second's, a null finish meaning
	 * open-ended. Example: days 3 to 5 inside days 1 to 7 gives true, and an open-ended first
	 * inside a bounded second gives false.
	 */
	private boolean firstSubstitutionIsWithinDatesScopeOfSecond(Substitution firstSubstitution,
			Substitution secondSubstitution) {
		LocalDateTime firstSubstitutionStartDate = firstSubstitution.getStartDate();
		LocalDateTime firstSubstitutionFinishDate = firstSubstitution.getFinishDate();
		LocalDateTime secondSubstitutionStartDate = secondSubstitution.getStartDate();
		LocalDateTime secondSubstitutionFinishDate = secondSubstitution.getFinishDate();

		if (firstSubstitutionStartDate.isBefore(secondSubstitutionStartDate)) {
			return false;
		}

		if (firstSubstitutionFinishDate == null && secondSubstitutionFinishDate == null) {
			return true;
		}

		if (firstSubstitutionFinishDate == null) {
			return false;
		}

		if (secondSubstitutionFinishDate == null) {
			return true;
		}

		return !firstSubstitutionFinishDate.isAfter(secondSubstitutionFinishDate);
	}

	/**
	 * A new object with no id, copying the input's users and scope, so save inserts a row instead
	 * of touching the input.
	 */
	private Substitution createSubstitution(Substitution substitution, LocalDateTime earliestStartDate,
			LocalDateTime latestFinishDate) {
		Substitution mergedSubstitution = new Substitution();
		mergedSubstitution.setSubstitute(substitution.getSubstitute());
		mergedSubstitution.setSubstituted(substitution.getSubstituted());
		mergedSubstitution.setProcessDefId(substitution.getProcessDefId());
		mergedSubstitution.setRole(substitution.getRole());
		mergedSubstitution.setStartDate(earliestStartDate);
		mergedSubstitution.setFinishDate(latestFinishDate);
		return mergedSubstitution;
	}

	/**
	 * Deletes each skipped record whose dates lie within the new record's; when the new record is
	 * open-ended, any record starting on or after its start qualifies. Returns how many were
	 * deleted.
	 */
	private int clearSkippedSubstitutions(Substitution substitution, List<Substitution> skippedSubstitutions) {
		int deletedSubstitutions = 0;

		for (Substitution skippedSubstitution : skippedSubstitutions) {
			boolean deleteSubstitution = true;

			if (skippedSubstitution.getStartDate().isBefore(substitution.getStartDate())) {
				deleteSubstitution = false;
			}

			if (substitution.getFinishDate() != null) {
				if (skippedSubstitution.getFinishDate() == null) {
					deleteSubstitution = false;
				} else if (skippedSubstitution.getFinishDate().isAfter(substitution.getFinishDate())) {
					deleteSubstitution = false;
				}
			}

			if (deleteSubstitution) {
				substitutionDao.delete(skippedSubstitution);
				deletedSubstitutions++;
			}
		}

		return deletedSubstitutions;
	}

	/**
	 * Null means open-ended and, once reached, stays null. Example: finish on day 10 against a
	 * candidate finishing on day 12 gives day 12, and a candidate with no finish gives null.
	 */
	private LocalDateTime calculateLatestFinishDate(LocalDateTime latestFinishDate, Substitution substitutionInRange) {
		if (latestFinishDate != null) {
			if (substitutionInRange.getFinishDate() == null) {
				latestFinishDate = null;
			} else if (substitutionInRange.getFinishDate().isAfter(latestFinishDate)) {
				latestFinishDate = substitutionInRange.getFinishDate();
			}
		}

		return latestFinishDate;
	}

    /**
     * Returns the earlier of the two start dates; ties keep the current value.
     */
    private LocalDateTime calculateEarliestStartDate(LocalDateTime earliestStartDate, Substitution substitutionInRange) {
		if (substitutionInRange.getStartDate().isBefore(earliestStartDate)) {
			earliestStartDate = substitutionInRange.getStartDate();
		}

		return earliestStartDate;
	}

	/**
	 * Finds stored records for the same substitute and substituted whose scope matches the input's
	 * and whose dates overlap it. Both bounds are inclusive, so a record ending exactly when the
	 * input starts counts. With no finish on the input, any record still running at or after its
	 * start matches.
	 */
	private List<Substitution> getSubstitutionsInRange(Substitution substitution) {
		DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
        dc.createAlias("substitute", "substitute");
        dc.createAlias("substituted", "substituted");

        dc.add(Restrictions.eq("substitute.userName", substitution.getSubstitute().getUserName()));
        dc.add(Restrictions.eq("substituted.userName", substitution.getSubstituted().getUserName()));

        // With no process on the input this adds no process filter, so process-specific records
        // for the same pair are returned too; the merge then treats them as skipped.
        addProcessAndRoleRestrictions(substitution.getProcessDefId(), substitution.getRole(), dc);

		if (substitution.getFinishDate() != null) {
			dc.add(Restrictions.le("lStartDate", substitution.getFinishDate().toDateTime().getMillis()));
		}

        Disjunction or = Restrictions.disjunction();
        or.add(Restrictions.isNull("lFinishDate"));
        or.add(Restrictions.ge("lFinishDate", substitution.getStartDate().toDateTime().getMillis()));
        dc.add(or);

        addJoins(dc);

        return substitutionFinder.findByCriteria(dc);
    }

    /**
     * Converts the configured number of days into a cut-off date before today. Example: 30 gives
     * today minus 30 days; an unset parameter gives null.
     */
    private LocalDate getSubstitutionsPeriod() {
        Long period = SystemProperties.getLong(DefinedSystemParameter.SUBSTITUTIONS_PERIOD);

        if (period == null) {
            return null;
        }

        try {
            Integer days = period.intValue();
            LocalDate date = new LocalDate();
            date = date.minusDays(days);
            return date;

        } catch (NumberFormatException e) {
            throw new ServiceException("Parametr SubstitutionsPeriod w pliku konfiguracyjnym ma nieprawidłową wartość.");
        }
    }
    
    /**
     * Classifies the merge by comparing the saved record with the input. With the same dates: the
     * same scope gives MERGED when something was deleted and NEW otherwise, and a different scope
     * gives WAS_CONTAINED_IN_OTHER. When both start and finish differ, more than one record in
     * range gives MERGED, otherwise WAS_CONTAINED_IN_OTHER. When just one of them differs, the
     * result is MERGED.
     */
    private SubstitutionAddingType getSubstitutionAddingType(Substitution savedSubstitution, Substitution orgSubstitution,
    		int substitutionsInRange, int deletedSubstitutionsInRange) {
    	if (firstSubstitutionHasSameDatesAsSecond(savedSubstitution, orgSubstitution)) {
            if (firstSubstitutionHasSameProcessesAndRolesAsSecond(savedSubstitution, orgSubstitution)) {
                if (deletedSubstitutionsInRange > 0) {
                    return SubstitutionAddingType.SUBSTITUTION_MERGED;
                }
                return SubstitutionAddingType.SUBSTITUTION_NEW;
            } else {
                return SubstitutionAddingType.SUBSTITUTION_WAS_CONTAINED_IN_OTHER;
            }
        } else if (firstSubstitutionHasDifferentStartAndFinishDatesThanSecond(savedSubstitution, orgSubstitution)) {
            return substitutionsInRange > 1 ? SubstitutionAddingType.SUBSTITUTION_MERGED :
                SubstitutionAddingType.SUBSTITUTION_WAS_CONTAINED_IN_OTHER;
        }
        return SubstitutionAddingType.SUBSTITUTION_MERGED;
    }
    
    /**
     * Objects.equals treats two null finish dates as equal.
     */
    private boolean firstSubstitutionHasSameDatesAsSecond(Substitution firstSubstitution, Substitution secondSubstitution) {
		return Objects.equals(firstSubstitution.getStartDate(), secondSubstitution.getStartDate())
				&& Objects.equals(firstSubstitution.getFinishDate(), secondSubstitution.getFinishDate());
	}
	
	/**
	 * Both dates must differ; changing only one of them returns false.
	 */
	private boolean firstSubstitutionHasDifferentStartAndFinishDatesThanSecond(Substitution firstSubstitution,
			Substitution secondSubstitution) {
		return !Objects.equals(firstSubstitution.getStartDate(), secondSubstitution.getStartDate())
				&& !Objects.equals(firstSubstitution.getFinishDate(), secondSubstitution.getFinishDate());
	}
	
	private boolean firstSubstitutionHasSameProcessesAndRolesAsSecond(Substitution firstSubstitution,
			Substitution secondSubstitution) {
		return Objects.equals(firstSubstitution.getProcessDefId(), secondSubstitution.getProcessDefId())
				&& Objects.equals(firstSubstitution.getRole(), secondSubstitution.getRole());
	}

    /**
     * Checks the system admin right for the user; a result of 0 counts as admin, and an
     * SQLException becomes SubstitutionException.
     */
    private boolean isAdmin(String userName) {
        try {
            return Authorization
                    .checkRight(RightTreeBuilder.builder()
                    .system()
                    .admin()
                    .build(), userName, false, false) == 0;
        } catch (SQLException e) {
            throw new SubstitutionException(messageHelper.getMessage("Blad_przy_sprawdzaniu_uprawnien_dla_uzytkownika",
                    new Object [] {userName}), e);
        }
    }

    /**
     * Insertion order is kept for the audit log; an asterisk stands for any process, any role or
     * an open-ended finish, and dates are written as yyyy-MM-dd without the time.
     */
    private Map<String, Object> buildAuditParams(Substitution substitution) {
        Map<String, Object> params = new LinkedHashMap<>();

        if (substitution.getId() != null) {
            params.put("userDelegationId", substitution.getId());
        }

        String processDefId = substitution.getProcessDefId() != null ? substitution.getProcessDefId() : "*";
        params.put("processName", processDefId);

        String participantName = substitution.getRole() != null ? substitution.getRole().getRoleId() : "*";
        params.put("participantName", participantName);

        if (substitution.getSubstituted() != null) {
            params.put("usernameId", substitution.getSubstituted().getUserName());
        }

        if (substitution.getSubstitute() != null) {
            params.put("delegatedUserName", substitution.getSubstitute().getUserName());
        }

        // Created per call because SimpleDateFormat keeps mutable state.
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        if (substitution.getStartDate() != null) {
            params.put("startDate", dateFormatter.format(substitution.getStartDate().toDate()));
        }

        String finishDate = substitution.getFinishDate() != null ?
                dateFormatter.format(substitution.getFinishDate().toDate()) : "*";
        params.put("finishDate", finishDate);

        return params;
    }

    /**
     * The same parameters as a success entry, plus the failure message under ERROR_MESSAGE.
     */
    private Map<String, Object> buildAuditParamsWithException(Substitution substitution, Exception exception) {
        Map<String, Object> params = buildAuditParams(substitution);
        params.put("ERROR_MESSAGE", exception.getMessage());

        return params;
    }

    /**
     * Writes one audit entry for the logged-in user, with stopped taken at the moment of logging.
     */
    private void audit(Date started, boolean success, AuditTypes type, Map<String, Object> params) {
        ManualAuditBuilder
                .getInstance()
                .type(type)
                .username(SessionUtils.getLoggedUserNameOrUnknown())
                .started(started)
                .stopped(new Date())
                .success(success)
                .params(params)
                .build()
                .log();
    }

	@Value
	private final class MergeSubstitutionsResult {
		private final Substitution substitution;
		private final SubstitutionAddingType substitutionAddingType;
	}
    
}
