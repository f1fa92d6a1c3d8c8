/*
 * Manages user accounts and groups across two stores: the workflow engine's user and group
 * administration, reached through UserGroupAdministration with a UserTransaction from
 * SharkTransactionManager, and the application's own User and UserGroup entities, reached through
 * DAOs, finders and HQL. Creation writes the user into the engine first, then adds further groups,
 * positions, local flags, an avatar and, if needed, an activation email, with hooks called before
 * and after. Deletion requires an inactive user and unwinds redirections, substitutions, document
 * ownership, dashboard and cache data before deleting the entity. Membership changes go through
 * the engine and clear per-user caches, and methods that change users or groups, such as
 * membership, activation and group edits, finish by calling Authorization.invalidateCache().
 */
package com.valdador.pwfl.administration.user;

import com.talrarex.util.Authorization;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.exception.EmailConfigurationException;
import com.valdador.pwfl.administration.user.security.exception.MissingEmailAddressException;
import com.valdador.pwfl.administration.user.security.service.BlockedUserService;
import com.valdador.pwfl.administration.user.security.service.EmailSupportService;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.administration.user.security.service.SelfPasswordAssignService;
import com.valdador.pwfl.administration.user.security.service.UserPasswordHistoryService;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.configuration.user.ConfigurationImportUserService;
import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.license.LicenseVerificatorBean;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.shark.SharkHelper;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.SessionManagerBean;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.utilities.MiscUtilities;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.InvalidPropertyException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Registered as the "userService" bean and exposed as UserService, while also serving
 * ConfigurationImportUserService through the same createUser and addUserToGroups entry points.
 */
@Service("userService")
@Provides(UserService.class)
@Slf4j
public class UserServiceImpl implements UserService, ConfigurationImportUserService {

    /**
     * Login of the account that becomes the default deactivation target and receives the documents
     * of deleted users.
     */
    private static final String ADMIN_USERNAME = "admin";
	/**
	 * Accepts one or more characters, none of which may be '<', '>' or ';', so "Sales EU" passes
	 * while "Sales;EU" and an empty name fail.
	 */
	private static final Pattern GROUP_NAME_REGEX = Pattern.compile("^[^<>;]+$");

	@Autowired
	private UserDeactivationService userDeactivationService;

	@Autowired
	private UserFinder userFinder;

	@Autowired
	private UserGroupFinder userGroupFinder;

	/**
	 * Supplies the UserTransaction handed to every engine call in this class.
	 */
	@Autowired
	private SharkTransactionManager sharkTxMgr;

	@Autowired
    private QueryExecutor qu;

	@Autowired
	private ActivityRedirectionService ars;

	@Autowired
	private UserDao dao;

	@Autowired
	private UserGroupDao groupDao;

	@Autowired
	private StructureService structureService;

	@Autowired
	private UserSettingsService settingsService;

	@Autowired
	private HookRegistry hookRegistry;

	@Autowired
	private UserPasswordHistoryService passwordHistoryService;

	@Autowired
	private PasswordPolicyResolverService passwordPolicyResolver;

	/**
	 * Runs blocks inside engine transactions; createUser uses two separate blocks.
	 */
	@Autowired
	private TransactionWrapper transactionWrapper;

	@Autowired
	private UserModifyValidator userModifyValidator;

	@Autowired
	private LicenseVerificatorBean licenseVerificator;
	
	@Autowired
	private SharkHelper sharkHelper;

	@Autowired
	private SessionManagerBean sessionManager;

	@Autowired
	private SelfPasswordAssignService selfPasswordAssignService;

	@Autowired
	private BlockedUserService blockedUserService;

	@Autowired
	private EmailSupportService emailSupportService;

	@Autowired
    private UserAvatarService userAvatarService;

	@Autowired
    private DocumentSearchCache documentSearchCache;

	@Autowired
    private SystemDashboardService systemDashboardService;

	@Autowired
	private UserSystemDashboardCache userSystemDashboardCache;

	@Autowired
	private DashboardService dashboardService;

	@Autowired
	private MessageHelperBean messageHelper;

	/**
	 * Per-user info cache, cleared by login whenever a user's data or group membership changes
	 * here.
	 */
	@Autowired
	private UserInfoCache userInfoCache;

	@Override
	@Transactional
	public void createUser(final User user, String groupName) throws GroupNotFoundException, UserAlreadyExistException {
		// Resolves the name to an id only so the list-based overload can look the group up again
		// and add it to the user.
		UserGroup group = userGroupFinder.findByName(groupName);
		createUser(user, Collections.singletonList(group.getObjectId()), Collections.emptyList());
	}

	@Override
	@Transactional
	public void createUser(User user, List<Long> groupIds, List<Long> positionIds)
			throws UserAlreadyExistException, GroupNotFoundException {
		// The before-creation hook runs first, ahead of the license check and validation, so it
		// sees the user exactly as the caller passed it.
		hookRegistry.invoke(UserCreationHook.class).beforeUserCreation(user);

		if (userLimitExceeded()) {
			throw new ServiceException(new TooManyUsersException());
		}

		// Group names must be on the user before validation, and saveShark later takes the first
		// of them as the user's initial engine group.
		groupIds.forEach(groupId -> {
			UserGroup userGroup = userGroupFinder.get(groupId);
			user.addGroup(userGroup.getName());
		});
		userModifyValidator.normalizeAndValidateUserOnCreate(user);

		// Email configuration is checked before anything is written, so a user needing an
		// activation link is never created when the link cannot be sent; this exception is raised
		// outside the try below and is rethrown unchanged.
		if (user.isWaitingForPasswordAssign()) {
			try {
				emailSupportService.validateEmailConfiguration();
			} catch (EmailConfigurationException e) {
				log.error("The user " + user.getUserName() + " was not created due to a incorrect email configuration " +
						"in system parameters. Email with an activation link was not sent.");
				throw e;
			}
		}

		try {
			// The engine user is created in its own transaction so that it exists before the
			// second block adds memberships.
			transactionWrapper.doInSharkTransaction(transaction -> {
				try {
					saveShark(user);
				} catch (Exception e) {
					throw new ServiceException(e);
				}
			}, 3);
			transactionWrapper.doInSharkTransaction(transaction -> {
				// With a single group there is nothing more to add, since saveShark already
				// created the user in it; with several, addUserToGroups skips the group the user
				// already belongs to.
				if (user.getGroups().size() > 1) {
					try {
						addUserToGroups(user.getUserName(), readGroupNames(user.getGroups()));
					} catch (UserNotFoundException | GroupNotFoundException e) {
						throw new ServiceException("Nie udało się utworzyć użytkownika: " + user.getUserName() + " ", e);
					}
				}
			});

			positionIds.forEach(positionId -> structureService.addPositionToUser(user.getUserName(), positionId));
			// Reloads the stored user by login and copies onto it the flags the engine call does
			// not carry.
			User createdUser = finishUserCreation(user);

			userAvatarService.createAvatar(user.getUserName());

			// The flag is read from the reloaded user, so the block, language copy and activation
			// email happen only after finishUserCreation has set it.
			if (createdUser.isWaitingForPasswordAssign()) {
				blockedUserService.blockUserByAdmin(createdUser);
				// Copies the language as the caller gave it, not lowercased, onto the reloaded
				// user before it goes to the activation-link sender.
				createdUser.setLanguage(user.getLanguage());
				selfPasswordAssignService.sendEmailWithActivationLink(createdUser);
			}

		} catch (Exception ex) {
			// Unwraps one level of cause, because the transaction blocks wrap failures in
			// ServiceException; the listed business exceptions then reach the caller as
			// themselves, and anything else is logged and wrapped in a new ServiceException.
			try {
				if (ex.getCause() != null) {
					throw ex.getCause();
				} else {
					throw ex;
				}
			} catch (UserAlreadyExistException | InvalidPropertyException | GroupNotFoundException | EmailConfigurationException | MissingEmailAddressException e) {
				throw e;
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
				throw new ServiceException("Dodawanie użytkownika '" + user.getUserName() + "' zakończono niepowodzeniem", e);
			}
		}

		// Reached only when every step succeeded; a failure above leaves the authorization cache
		// as it was and skips the after-creation hook.
		Authorization.invalidateCache();

		hookRegistry.invoke(UserCreationHook.class).userCreated(user);
	}

	private boolean userLimitExceeded() {
		// Asks the license whether one more active user may exist; activateUser uses the same
		// check.
		return !licenseVerificator.isNextUserAllowed();
	}

	@SharkTransactional
	protected void saveShark(User user) {
		log.info("userId: " + user.getUserName());
		log.info("firstName: " + user.getFirstName());
		log.info("lastName: " + user.getLastName());
		log.info("email: " + user.getEmail());
		log.info("userGroupsCount: " + user.getGroups().size());

		// The engine creates a user inside exactly one group, so the first group the set's
		// iterator returns is used; an empty group set makes next() throw NoSuchElementException.
		Iterator<UserGroup> userGroups = user.getGroups().iterator();
		UserGroup ug = userGroups.next();
		try {
			UserGroupAdministration uga = sharkHelper.getUserGroupAdministration();
			UserTransaction tx = sharkTxMgr.getUserTransaction();
			uga.createUser(tx, ug.getName(), user.getUserName(), user.getPassword(), user.getFirstName(),
					user.getLastName(), user.getEmail());
		} catch (BaseException e) {
			throw new ServiceException("Nie udało się utworzyć użytkownika: " + user.getUserName() + " ", e);
		}
	}

	private List<String> readGroupNames(Set<UserGroup> groups) {
		List<String> groupNames = new ArrayList<String>();
		for (UserGroup ug : groups) {
			groupNames.add(ug.getName());
		}
		return groupNames;
	}

	/**
	 * Active defaults to true when the caller left it null, and the other flags are copied as
	 * given.
	 */
	private User finishUserCreation(User userToCreate) {
		User user = getUser(userToCreate.getUserName(), false);
		user.setActive(userToCreate.isActive() == null ? true : userToCreate.isActive());
		user.setNumber(userToCreate.getNumber());
		user.setWaitingForPasswordAssign(userToCreate.isWaitingForPasswordAssign());
		user.setOnlySsoLogin(userToCreate.isOnlySsoLogin());
		user.setAnonymous(userToCreate.isAnonymous());
		user.setUseMfa(userToCreate.isUseMfa());

		String userLanguage = userToCreate.getLanguage();
		// A language is stored only if, once lowercased, it appears in the ';'-separated
		// SUPPORTED_LANGUAGES parameter: with "pl;en", "EN" is saved as "en" and "de" is ignored.
		if (StringUtils.isNotBlank(userLanguage)) {
			userLanguage = userLanguage.toLowerCase();
			String supportedLanguages = SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES);
			if (Arrays.asList(supportedLanguages.split(";")).contains(userLanguage)) {
				settingsService.setUserSetting(user, UserSettingsService.UserSetting.LANGUAGE.getName(), userLanguage);
			}
		}

		// Anonymous users get "dashboard" as their default view setting.
		if (userToCreate.isAnonymous()) {
			settingsService.setUserSetting(user, UserSettingsService.UserSetting.DEFAULT_VIEW.getName(), "dashboard");
		}

		return user;
	}

	@Override
	@Transactional
	public void deactivateUser(String userName) {
		deactivateUser(userName, ADMIN_USERNAME);
	}

	@Transactional
	public void deactivateUser(String userName, String targetUserName) {
		deactivateUser(userName, targetUserName, false);
	}

	@Transactional
	public void deactivateUser(String userName, String targetUserName, boolean transferActivities) {
		// One target user takes over notifications, reports, substitutions, views, other
		// activities and favourite sets.
		Deactivation deactivation = Deactivation.create(userName);
	    User user = getUser(targetUserName);
		deactivation.setNotificationUser(user);
	    deactivation.setReportUser(user);
	    deactivation.setSubstitutionUser(user);
	    deactivation.setViewUser(user);
		deactivation.setOtherAcitivitiesUser(user);
		deactivation.setFavouriteSetsUser(user);

		// With transferActivities the activity list holds only the target user; otherwise the
		// Deactivation's own default users are used.
		if (transferActivities) {
			deactivation.setUsers(Arrays.asList(user));
		} else {
			deactivation.setUsers(deactivation.getDefaultUsers());
		}

		deactivateUser(deactivation);
	}

	@Override
	@Transactional
	public void deactivateUser(final Deactivation deactivation) {
		userDeactivationService.deactivateUser(deactivation);
	}

    @Override
    @Transactional
    public void deleteUser(String userName) {
    	log.info("Usuwanie użytkownika o id: " + userName);
    	// Any failure below, including the Assert checks, is logged and rethrown as
    	// ServiceException.
    	try {
			User user = getUser(userName);

			Assert.notNull(user, "User '" + userName + "' doesn't exist.");
			// Only a deactivated user may be deleted; activateUser and deactivateUser move users
			// between the two states.
			Assert.isTrue(!user.isActive(), "User  '" + userName + "' has to be deactivated first.");

			// przepisz przekierowania wskazujące na tego usera - jako zrodlo wstaw usera z przekierowania ktorego ta osoba byla celem
			rewriteTransitiveRedirection(userName);
			// usun wszystkie przekierowania zeby skoczyly odwolania do usuwanego usera
			deleteUserRedirections(userName);

			// Substitution rows in which this user is the substitute are bulk-deleted by HQL.
			removeSubstitutionsForSubstitute(user);

			// Bulk-reassigns the user's ActivityDocument rows to the admin account, looked up by
			// login on each call.
			updateDocumentOwnership(user);

			userAvatarService.deleteAvatar(userName);

			systemDashboardService.deleteSystemDashboardGadgetPropsForUser(user);

			dashboardService.deleteUserDefaultDashboard(user);

			// The cache entry and the authorization cache are cleared before and after the entity
			// delete, so later lookups no longer see the user.
			userInfoCache.get().clear(userName);

			dao.delete(user);
			Authorization.invalidateCache();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new ServiceException("Nie udało się usunąć użytkownika: " + userName + " ", e);
		}
	}

	private void removeSubstitutionsForSubstitute(User user) {
	    Query q = qu.createQuery("delete from Substitution where substitute=:userId ");
        q.setLong("userId", user.getObjectId());
        q.executeUpdate();
	}

    private void updateDocumentOwnership(User user) {
       Query q = qu.createQuery("update ActivityDocument set userid = :adminId  where userid=:userId ");
       q.setLong("userId", user.getObjectId());
       q.setLong("adminId", getAdminId());
       q.executeUpdate();
    }

    private long getAdminId() {
        return getUser(ADMIN_USERNAME).getObjectId();
    }

    /**
     * Closes chains through the deleted user: if A redirects activity X to D and D redirects X to
     * E, D's redirection gets A as source, giving A to E, and A to D is deleted.
     */
    private void rewriteTransitiveRedirection(String userName) {
		List<ActivityRedirection> targetRedirections = ars.getRedirectionsTo(userName);
		for (ActivityRedirection userIsTarget : targetRedirections) {
			List<ActivityRedirection> redirectionsWhereUserIsSource = ars.getUserRedirectionsToActivity(userName,
					userIsTarget.getProcessDefId(), userIsTarget.getActivityDefId());
			User newSourceUser = userIsTarget.getSourceUser();
			for (ActivityRedirection redirection : redirectionsWhereUserIsSource) {
				redirection.setSourceUser(newSourceUser);
				ars.updateActivityRedirection(redirection);
			}
			ars.deleteActivityRedirection(userIsTarget);
		}
	}

	/**
	 * Runs after the rewrite, so only redirections still referring to the user are removed.
	 */
	private void deleteUserRedirections(String userName) {
		List<ActivityRedirection> list = ars.getRedirections(userName);
		for (ActivityRedirection ar : list) {
			ars.deleteActivityRedirection(ar);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public User getUser(String userName, String... joins) {
		return userFinder.findByUserName(userName, joins);
	}

	@Override
	@Transactional
	public void updateUser(User user) {
		// Validation and normalization run first, so the DAO stores the normalized values.
		userModifyValidator.normalizeAndValidateUserOnUpdate(user);
		dao.update(user);
		userInfoCache.get().clear(user.getUserName());
		Authorization.invalidateCache();
	}

	@Override
	@SharkTransactional
	public void removeUserFromGroups(String userId, List<String> groups) {
		internalRemoveUsersFromGroups(userId, groups, true);
	}

	@Override
	@SharkTransactional
	public void forceRemoveUserFromGroups(String userId, List<String> groups) throws UserNotFoundException {
		internalRemoveUsersFromGroups(userId, groups, false);
	}

	/**
	 * A null or empty list only logs a warning; otherwise each name is removed in turn with the
	 * same engine administration object.
	 */
	private void internalRemoveUsersFromGroups(String userId, List<String> groups, boolean validateMinimumGroups) {
		if (groups != null && !groups.isEmpty()) {
			if (validateMinimumGroups) {
				validateMinimumGroupsCount(userId, groups);
			}
			UserGroupAdministration uga = sharkHelper.getUserGroupAdministration();
			for (String groupName : groups) {
				// A blank name throws only when reached, after earlier names in the list have
				// already been removed.
				if (StringUtils.isBlank(groupName)) {
					throw new IllegalArgumentException("Podana dla użytkownika '" + userId + "' nazwa grupy jest pusta");
				}
				UserTransaction tx = sharkTxMgr.getUserTransaction();
				try {
					uga.removeUserFromGroup(tx, groupName, userId);
					userInfoCache.get().clear(userId);
					// Every removal clears the user's info cache, the whole document search cache
					// and the user's dashboard cache, passing false for a user resource where
					// deleteGroup passes true.
					documentSearchCache.invalidateAll();
					userSystemDashboardCache.invalidateForResource(userId, false);
				} catch (BaseException e) {
					throw new ServiceException("Nie udało się usunąć użytkownika  '" + userId + "' z grupy", e);
				}
			}
			Authorization.invalidateCache();
		} else {
			log.warn("Nie podano grup dla użytkownika: " + userId);
		}
	}

	/**
	 * Compares counts only: a user in 3 groups may drop 2 but not 3, since 3 <= 3 fails.
	 */
	private void validateMinimumGroupsCount(String userId, List<String> groups) {
		// Check if user will not be without any group after removal
		if (getUser(userId, new String[] { "groups" }).getGroups().size() <= groups.size()) {
			throw new IllegalStateException("Użytkownik: " + userId + " musi byc przypisany do conajmniej jednej grupy");
		}
	}

	@SharkTransactional
	public void removeUserFromGroup(String userName, String groupName) throws UserNotFoundException {
		removeUserFromGroups(userName, Arrays.asList(groupName));
	}

	@SharkTransactional
	public GroupUsersDetachResult detachUsersFromGroup(Long groupId, List<Long> userIds) {
		// A null or empty id list returns an empty result before the group is loaded.
		if (userIds == null || userIds.isEmpty()) {
			return GroupUsersDetachResult.empty();
		}

		UserGroup group = getGroup(groupId);
		String groupName = group.getName();
		List<String> skippedUserNames = new ArrayList<>();
		List<String> detachedUserNames = new ArrayList<>();

		for (Long userId : userIds) {
			User user = getUser(userId, "groups");
			// A user with at most one group is skipped, so removeUserFromGroup's own minimum-count
			// check is never the one to fail here: a user in {A, B} detached from A is detached, a
			// user in {A} only is skipped.
			if (user.getGroups().size() <= 1) {
				skippedUserNames.add(user.getUserName());
			} else {
                removeUserFromGroup(user.getUserName(), groupName);
                detachedUserNames.add(user.getUserName());
            }
		}

		return new GroupUsersDetachResult(detachedUserNames, skippedUserNames);
	}

	@SharkTransactional
	public GroupUsersDetachResult detachAllUsersFromGroup(Long groupId) {
		// Collects ids of all users found under the group's name and applies the per-user rules of
		// detachUsersFromGroup.
		UserGroup group = getGroup(groupId);
		List<Long> userIds = userFinder.findByGroup(group.getName()).stream()
				.map(User::getObjectId).collect(Collectors.toList());
		return detachUsersFromGroup(groupId, userIds);
	}

	@SharkTransactional
	public void addUserToGroup(String userName, String groupName) throws UserNotFoundException, GroupNotFoundException {
		addUserToGroups(userName, List.of(groupName));
	}

	@Override
	@SharkTransactional
	public void addUserToGroups(String userName, List<String> groups) throws GroupNotFoundException {
		// The user must exist locally, checked before the group list is examined.
		User user = getUser(userName, false);
		if (user == null) {
			throw new UserNotFoundException(
					messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", userName));
		}

		if (groups == null || groups.isEmpty()) {
			log.warn("Nie podano grup dla użytkownika: " + userName);
			return;
		}

		// Duplicates are dropped through a HashSet, so the order in which groups are processed is
		// not the caller's order.
		Set<String> uniqueNames = new HashSet<>(groups);
		// One transaction is reused for every existence check, membership check and add in the
		// loop.
		UserTransaction tx = sharkTxMgr.getUserTransaction();
		log.info("tx2:" + tx);
		UserGroupAdministration uga = sharkHelper.getUserGroupAdministration();

		for (String userGroup : uniqueNames) {
			if (StringUtils.isBlank(userGroup)) {
				throw new IllegalArgumentException("Podana dla użytkownika '" + userName + "' nazwa grupy jest pusta");
			}
			boolean groupExist;
			try {
				groupExist = uga.doesGroupExist(tx, userGroup);
			} catch (BaseException e) {
				throw new ServiceException(
						"Dla użytkownika '" + userName + "' nie udało się sprawdzić czy grupa istnieje", e);

			}
			// A missing group stops the loop with GroupNotFoundException, while groups already
			// processed stay added.
			if (!groupExist) {
				throw new GroupNotFoundException("Grupa o nazwie: " + userGroup
						+ " nie istnieje przy dodawaniu do grupy użytkownika: " + userName);
			}
			boolean userBelongToGroup;
			try {
				userBelongToGroup = uga.doesUserBelongToGroup(tx, userGroup, userName);
			} catch (BaseException e) {
				throw new ServiceException("Nie udało się sprawdzić czy użytkownik '" + userName + "' należy do grupy",
						e);
			}
			// Adding is skipped for existing membership, so calling this with a group the user
			// already has only logs a warning; this is what lets createUser pass all groups,
			// including the initial one.
			if (!userBelongToGroup) {
				log.info("Dodaje uzytkownika: " + userName + " do grupy: " + userGroup);
				try {
					uga.addUserToGroup(tx, userGroup, userName);
                    userInfoCache.get().clear(userName);
					documentSearchCache.invalidateAll();
					userSystemDashboardCache.invalidateForResource(userName, false);
				} catch (BaseException e) {
					throw new ServiceException("Dodanie użytkownika '" + userName + "' do grupy '" + userGroup
							+ "' nie powiodło się", e);
				}
			} else {
				log.warn("Nie dodaje uzytkownika: " + userName + " do grupy: " + userGroup
						+ ", ponieważ już do niej należy");
			}
		}

		// Invalidated once after the loop, and only if every group was processed.
		Authorization.invalidateCache();
	}

	@Override
	@Transactional
	public void activateUser(String userName) {
		// A missing user throws UserNotFoundException and an already active user throws
		// ServiceException, both before the license check.
		User user = Optional.ofNullable(getUser(userName, false))
				.orElseThrow(() -> new UserNotFoundException(
						messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", userName)));

		if (user.isActive()) { 
			throw new ServiceException(messageHelper.getMessage("Uzytkownik_jest_juz_aktywny"));
		}

		if (userLimitExceeded()) {
			throw new ServiceException(new TooManyUsersException());
		}

		// Redirections for the user are removed before the account is reactivated.
		ars.deleteRedirectionsForUser(userName);
		user.setActive(true);
		dao.update(user);
		Authorization.invalidateCache();
	}

	@Override
	@Transactional
	public boolean isActive(String userName) throws UserNotFoundException {
		User user = getUser(userName, false);
		if (user == null) {
			throw new UserNotFoundException(
					messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", userName));
		}
		// A null active flag counts as active, matching the default set in finishUserCreation.
		return user.isActive() == null || user.isActive();
	}

	@Override
	@Transactional
	public User getUser(Long id, String... joins) {
		return dao.get(id, joins);
	}

	@Transactional
	public UserGroup getGroup(Long id, String... joins) {
		return groupDao.get(id, joins);
	}

	@Override
	@Transactional
	public UserGroup getGroup(String name, String... joins) {
		// Looks the group up by its name property.
		return groupDao.findOneByProperty("name", name, joins);
	}
	
	
	@Override
	@SharkTransactional
	public void createGroup(UserGroup group) throws GroupAlreadyExistException {
		// Trims first, so validation and the existence check see the trimmed name and a null
		// description becomes an empty string.
		correctGroupData(group);
		validate(group);

		UserGroupAdministration uga = sharkHelper.getUserGroupAdministration();

		try {

			// The engine decides whether the name is taken; GroupAlreadyExistException is thrown
			// without creating anything.
			boolean groupExist = uga.doesGroupExist(sharkTxMgr.getUserTransaction(), group.getName());
			if (groupExist) {
				throw new GroupAlreadyExistException("Grupa o nazwie: '" + group.getName() + "' już istnieje");
			} else {
				uga.createGroup(sharkTxMgr.getUserTransaction(), group.getName(), group.getDescription());
                Authorization.invalidateCache();
			}

		} catch (BaseException e) {
			throw new ServiceException("Utworzenie grupy '" + group.getName() + "' nie powiodło się.", e);
		}
	}
	
    private void correctGroupData(UserGroup group) {
        group.setName(group.getName().trim());
        group.setDescription(StringUtils.defaultString(group.getDescription()).trim());
    }
	
	private void validate(UserGroup group) {
		Assert.isTrue(StringUtils.isNotBlank(group.getName()), "[Assertion failed] - this expression must be true");
		Assert.isTrue(GROUP_NAME_REGEX.matcher(group.getName()).matches(),
				"Nazwa grupy " + group.getName() + " zawiera niedozwolone znaki");
	}

	@Override
	@SharkTransactional
	public void deleteGroup(String groupName) throws GroupNotFoundException {

		UserGroupAdministration uga = sharkHelper.getUserGroupAdministration();
		UserTransaction tx = sharkTxMgr.getUserTransaction();
		try {
		    // Redirections pointing at the group are removed before the engine deletes it, and the
		    // group's dashboard cache is cleared afterwards.
		    removeGroupRedirections(groupName);
			uga.removeGroup(tx, groupName);
			userSystemDashboardCache.invalidateForResource(groupName, true);
		} catch (BaseException e) {
			throw new ServiceException("Usunięcie grupy '" + groupName + "' nie powiodło się.", e);
		}
		Authorization.invalidateCache();
	}
	
	private void removeGroupRedirections(String groupName) {
		List<ActivityRedirection> redirectionsWhereGroupIsTarget = ars.getRedirectionsToGroup(groupName);
		for (ActivityRedirection redirection : redirectionsWhereGroupIsTarget) {
			ars.deleteActivityRedirection(redirection);
		}
	}
	
	@Override
	@SharkTransactional
	public void updateGroup(UserGroup userGroup) throws GroupNotFoundException {
		// Trims name and description as createGroup does, but without the name pattern check; only
		// the name and the description reach the engine.
		correctGroupData(userGroup);
		UserGroupAdministration uga = sharkHelper.getUserGroupAdministration();
		try {
			uga.updateGroup(sharkTxMgr.getUserTransaction(), userGroup.getName(), userGroup.getDescription());
		} catch (BaseException e) {
			throw new ServiceException("Zmiana opisu grupy '" + userGroup.getName() + "' nie powiodła się.", e);
		}
		Authorization.invalidateCache();
	}

	@Transactional
	public User getUser(String userName, boolean onlyActive, String... joins) {
		return userFinder.findByUserName(userName, onlyActive, joins);
	}
	
	@Transactional
	public User getUser(Long id, boolean onlyActive, String... joins) {
		// Filters on id and on the active column equal to the flag, and returns the first match or
		// null when nothing matches.
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc.add(Restrictions.idEq(id));
		dc.add(Restrictions.eq("active", onlyActive));
		List<User> users = userFinder.findByCriteria(dc);
		if (users.isEmpty()) {
			return null;
		}
		return users.get(0);
	}

	@Override
	@Transactional
	public void changeUserPassword(String userName, String password) throws UserNotFoundException {
		log.info("Changing password for user {}", userName);

		// Both arguments are required; a null fails the Assert with IllegalArgumentException
		// before any lookup.
		Assert.notNull(password, "[Assertion failed] - this argument is required; it must not be null");
		Assert.notNull(userName, "[Assertion failed] - this argument is required; it must not be null");

		User user = getUser(userName, false);
		if (user == null) {
			throw new UserNotFoundException("Brak użytkownika '" + userName + "' w systemie.");
		}
		// The digest is stored before the policy check, so policy validation and the history
		// update run after dao.update within the same call.
		user.setPassword(hashPassword(password));
		dao.update(user);

		Optional<PasswordPolicyProfile> optionalPasswordProfile = this.passwordPolicyResolver.getForUser(user.getObjectId());
		// Policy validation and the history update happen only when a password profile resolves
		// for the user's id.
		if (optionalPasswordProfile.isPresent()) {
			PasswordPolicyProfile passwordProfile = optionalPasswordProfile.get();
			log.info("Validating new password with profile {} for user {}", passwordProfile.getProfileKey(), userName);
			passwordPolicyResolver.validatePasswordFulfillingRequirements(passwordProfile, password);
			log.info("User {} is assigned to password profile. Updating password history.", userName);
			passwordHistoryService.updateHistory(user);
		}
		// Called last, so the user's sessions are invalidated only after the stored password and
		// history have been updated.
		sessionManager.invalidateSession(userName, true);
	}

	public String hashPassword(String rawPassword) {
		try {
			// Produces the digest with the workflow engine's utility, the form changeUserPassword
			// stores.
			return MiscUtilities.passwordDigest(rawPassword);
		} catch (Throwable ex) {
			throw ex;
		}
	}

}
