/*
 * Imports a selected configuration tree into the system in dependency order and returns any
 * warnings produced while preparing it. The public entry points all reach
 * importConfigurationWithResults, which runs three steps before it writes anything: it checks the
 * default password, prunes the tree and validates it. It then snapshots the existing users and
 * groups and calls importConfig, which runs each area's importer inside one Hibernate transaction
 * and passes lists of imported entities from earlier importers to later ones. After the
 * transaction, active scheduled tasks are rescheduled and one system audit entry is written. If
 * any step fails, users and groups are restored from the snapshots by explicit calls to
 * UserService, and the error is rethrown.
 */
package com.valdador.pwfl.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.plugin.framework.MigratedPlugin;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.configuration.archive.ConfigurationImportDevices;
import com.valdador.pwfl.configuration.archive.ConfigurationImportDirectories;
import com.valdador.pwfl.configuration.archive.ConfigurationImportDocumentClasses;
import com.valdador.pwfl.configuration.archive.ConfigurationImportLinks;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.ConfigurationImportCalendars;
import com.valdador.pwfl.configuration.dashboard.ConfigurationImportDashboards;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.plugins.PluginConfigurationService;
import com.valdador.pwfl.configuration.scheduledTasks.ConfigurationImportScheduledTasks;
import com.valdador.pwfl.configuration.structure.ConfigurationImportOrgUnits;
import com.valdador.pwfl.configuration.structure.ConfigurationImportPositions;
import com.valdador.pwfl.configuration.translations.ConfigurationImportTranslations;
import com.valdador.pwfl.configuration.user.ConfigurationImportDomains;
import com.valdador.pwfl.configuration.user.ConfigurationImportGlobalPasswordPolicy;
import com.valdador.pwfl.configuration.user.ConfigurationImportGroups;
import com.valdador.pwfl.configuration.user.ConfigurationImportPasswordPolicies;
import com.valdador.pwfl.configuration.user.ConfigurationImportPasswordPolicyAssignments;
import com.valdador.pwfl.configuration.user.ConfigurationImportUsers;
import com.valdador.pwfl.configuration.view.ConfigurationImportViews;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationImportProcess;
import com.valdador.pwfl.configuration.workflow.substitution.ConfigurationImportSubstitutions;
import com.valdador.pwfl.favourites.configurationTransfer.ConfigurationImporterFavourites;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewFetchType;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.web.util.SessionUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service holding one importer per configuration area; its fields are injected
 * collaborators only, so all per-import state travels through method parameters and local lists.
 */
@Slf4j
@Service
@Provides(ConfigurationImportService.class)
public class ConfigurationImportServiceImpl extends ConfigurationTransferServiceBase implements ConfigurationImportService {

	/**
	 * Used both to import groups and to read all current groups, once for the rollback snapshot
	 * and once as input to the views import.
	 */
	@Autowired
	private ConfigurationImportGroups importGroups;
	@Autowired
	private ConfigurationImportDomains importDomains;
	@Autowired
	private ConfigurationImportPositions importPositions;
	@Autowired
	private ConfigurationImportOrgUnits importOrgUnits;
	/**
	 * Like importGroups, this also reads all current users from the database for the snapshot and
	 * for the views import.
	 */
	@Autowired
	private ConfigurationImportUsers importUsers;
	@Autowired
	private ConfigurationImportDevices importDevices;
	@Autowired
	private ConfigurationImportDirectories importDirectories;
	@Autowired
	private ConfigurationImportDocumentClasses importDocClasses;
	@Autowired
	private ConfigurationImportLinks importLinks;
	@Autowired
	private ConfigurationImportProcess importProcesses;
	@Autowired
	private ConfigurationImportSubstitutions importSubstitutions;
	@Autowired
	private ConfigurationImportViews importViews;
	@Autowired
	private ConfigurationImportDashboards importDashboards;
	@Autowired
	private ConfigurationImporterFavourites configurationImporterFavourites;
	@Autowired
	private UserService userService;
	@Autowired
	private PluginConfigurationService pluginConfigurationService;
	@Autowired
	private ConfigurationImportValidator validator;
	@Autowired
	private ConfigurationImportScheduledTasks importScheduledTasks;
	@Autowired
	private ConfigurationImportTranslations importTranslations;
	@Autowired
	private ConfigurationImportPasswordPolicies importPasswordPolicies;
	@Autowired
	private ConfigurationImportGlobalPasswordPolicy importGlobalPasswordPolicies;

	@Autowired
	private ConfigurationImportPasswordPolicyAssignments importPasswordPolicyAssignments;
	@Autowired
	private MessageHelperBean messageHelper;
	@Autowired
	private ViewService viewService;
	@Autowired
	private ConfigurationImportCalendars importCalendars;

	/**
	 * Discards the result and always runs without override mode.
	 */
	@Override
	public void importConfiguration(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup, boolean deactivateScheduledTasks) {
		importConfigurationWithResults(config, defaultUserPassword, defaultGroup, deactivateScheduledTasks, false);
	}

	/**
	 * Validation and the password check both run before the snapshot, so a rejected config throws
	 * without touching the database. The two imported lists start empty and are filled by the
	 * group and user importers as they work, so after a failure they hold exactly what was written
	 * up to that point.
	 */
	@Override
	public ConfigurationTransferResult importConfigurationWithResults(
		ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup, boolean deactivateScheduledTasks,
		boolean overrideMode
	) {
		ConfigurationTransferResult configurationTransferResult = new ConfigurationTransferResult();

		// Throws InvalidParameterException before pruning or validation.
		validDefaultUserPassword(config, defaultUserPassword);
		// Runs before the validator, so validation sees the tree as it is after this step; the
		// returned warnings are stored in the result.
		configurationTransferResult.setWarnings(removeUnnecessaryElements(config));
		ConfigurationTransferValidationResult validationResult = validator.validate(config);
		// Errors from the validator are carried in the exception; no snapshot has been taken yet,
		// so nothing needs rolling back.
		if (!validationResult.success()) {
			throw new ConfigurationTransferValidationException(validationResult.getErrors());
		}

		// These snapshots are the reference state that rollbackUsersAndGroups compares against.
		List<UserGroup> oldGroups = importGroups.getGroupsFromBase();
		List<User> oldUsers = importUsers.getUsersFromBase();
		List<UserGroup> importedGroups = new ArrayList<>();
		List<User> importedUsers = new ArrayList<>();

		try {
			importConfig(config, defaultUserPassword, defaultGroup, importedGroups, importedUsers, deactivateScheduledTasks, overrideMode);
			return configurationTransferResult;
		} catch (Exception e) {
			log.error("import structure error: ", e);
			rollbackUsersAndGroups(oldUsers, importedUsers, oldGroups, importedGroups);
			throw e;
		}
	}

	/**
	 * Convenience overload that deactivates imported scheduled tasks.
	 */
	@Override
	public void importConfiguration(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup) {
		this.importConfiguration(config, defaultUserPassword, defaultGroup, true);
	}

	/**
	 * Convenience overload that deactivates imported scheduled tasks and disables override mode.
	 */
	@Override
	public ConfigurationTransferResult importConfigurationWithResults(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup) {
		return this.importConfigurationWithResults(config, defaultUserPassword, defaultGroup, true, false);
	}

	/**
	 * A default password is only required when the users node is selected and at least one
	 * selected user has a blank password. For example, with selected users holding passwords "x"
	 * and "" and a blank default, this throws; if both have passwords, a blank default is
	 * accepted.
	 */
	private void validDefaultUserPassword(ConfigurationDtoRoot config, String defaultUserPassword) {
		if (StringUtils.isBlank(defaultUserPassword)
			&& config.getUsers() != null
			&& config.getUsers().getMetadata().isSelected()
		) {
			List<ConfigurationDtoUser> selectedUsers = config.getUsers().getOnlySelectedElements();
			// An empty selection needs no default password.
			if (selectedUsers.size() > 0) {
				boolean defaultPasswordRequired = selectedUsers.stream()
					.anyMatch(u -> u.getMetadata().isSelected() && StringUtils.isBlank(u.getPassword()));
				if (defaultPasswordRequired) {
					throw new InvalidParameterException("Invalid defaultUserPassword parameter");
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void importConfig(
		ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup,
		List<UserGroup> importedGroups, List<User> importedUsers, boolean deactivateScheduledTasks, boolean isOverrideMode
	) {
		// An unselected root imports nothing and writes no audit entry.
		if ((config == null) || (!config.getMetadata().isSelected())) {
			return;
		}

		// Captured before the transaction starts, so the audit interval covers the whole import.
		Date systemConfigImportStartDate = new Date();
		try {
			// Each importer adds its parameters here; they go into the success audit entry.
			final ConfigurationTransferAudit importAudit = new ConfigurationTransferAudit();
			// Every area runs in this one callback, and the order matters: later importers receive
			// the entities returned by earlier ones.
			TransactionWrapper.get().doInHibernateTransaction(session -> {
				// GROUPS
				if (shouldImport(config.getGroups())) {
					// Groups come first because the user import receives importedGroups; this list
					// is also what the rollback uses.
					importGroups.importConfiguration(config.getGroups().getOnlySelectedElements(), importedGroups, importAudit, isOverrideMode);
				}

				// DOMAINS
				if (shouldImport(config.getDomains())) {
					importDomains.importConfiguration(config.getDomains().getOnlySelectedElements(), importAudit, isOverrideMode);
				}

				// POSITIONS, ORG UNITS
				List<Position> importedPositions = new ArrayList<>();
				if (shouldImport(config.getStructure())) {
					if (shouldImport(config.getStructure().getPositions())) {
						importedPositions = importPositions
							.importConfiguration(config.getStructure().getPositions().getOnlySelectedElements(), importAudit, isOverrideMode);
					}

					List<OrganizationalUnit> importedOrgUnits = new ArrayList<>();
					if (shouldImport(config.getStructure().getOrgunits())) {
						importedOrgUnits = importOrgUnits
							.importConfiguration(config.getStructure().getOrgunits().getOnlySelectedElements(), importAudit, isOverrideMode);
					}
					// Relationships are imported in a second pass, after both positions and org
					// units exist. This lets a position refer to an org unit created in this same
					// run, and the reverse.
					if (shouldImport(config.getStructure().getPositions())) {
						importPositions
							.importRelationships(config.getStructure().getPositions().getOnlySelectedElements(), importedPositions, importedOrgUnits, isOverrideMode);
					}
					if (shouldImport(config.getStructure().getOrgunits())) {
						importOrgUnits
							.importRelationships(config.getStructure().getOrgunits().getOnlySelectedElements(), importedOrgUnits, importedPositions, isOverrideMode);
					}
				}

				// DOC_CLASSES, LINKS
				List<DocumentClass> importedDocClasses = new ArrayList<>();
				List<Link> importedLinks = new ArrayList<>();
				if (shouldImport(config.getArchive())) {
					// DEVICES
					List<Device> importedDevices = new ArrayList<>();
					// Devices must come before directories, and directories before document
					// classes, because each step takes the previous step's results.
					if (shouldImport(config.getArchive().getDevices())) {
						importedDevices = importDevices.importConfiguration(config.getArchive().getDevices().getOnlySelectedElements(), importAudit, isOverrideMode);
					}

					// DIRECTORIES
					List<Directory> importedDirs = new ArrayList<>();
					if (shouldImport(config.getArchive().getDirectories())) {
						importedDirs = importDirectories.importConfiguration(config.getArchive().getDirectories().getOnlySelectedElements(), importedDevices, importAudit, isOverrideMode);
					}

					// DOC CLASSES
					if (shouldImport(config.getArchive().getDocClasses())) {
						importedDocClasses = importDocClasses
							.importConfiguration(config.getArchive().getDocClasses().getOnlySelectedElements(), importedDirs, importAudit, isOverrideMode);
					}

					// LINKS
					if (shouldImport(config.getArchive().getLinks())) {
						importedLinks = importLinks.importConfiguration(config.getArchive().getLinks().getOnlySelectedElements(), importAudit, isOverrideMode);
					}
				}

				// USERS
				if (shouldImport(config.getUsers())) {
					// Runs after groups, positions and document classes, whose imported lists it
					// needs; it fills importedUsers for the workflow import and for rollback.
					importUsers.importConfiguration(
							config.getUsers().getOnlySelectedElements(), defaultUserPassword, defaultGroup,
							importedPositions, importedUsers, importedDocClasses, importedGroups, importAudit, isOverrideMode
					);
				}

				// WORKFLOW
				if (shouldImport(config.getWorkflow())) {
					if (shouldImport(config.getWorkflow().getProcesses())) {
						importProcesses.importConfiguration(
								config.getWorkflow().getProcesses().getOnlySelectedElements(), importedDocClasses, importedUsers, importAudit, isOverrideMode
						);
					}
					if (shouldImport(config.getWorkflow().getSubstitutions())) {
						// Unlike the processes import, this receives the whole substitutions node
						// instead of only its selected elements.
						importSubstitutions.importConfiguration(config.getWorkflow().getSubstitutions(), importedUsers, importAudit, isOverrideMode);
					}
				}

				// VIEWS
				List<UserSearchViewTable> importedViews = new ArrayList<>();
				if (shouldImport(config.getViews())) {
					// Private and public views are merged into one list. The importer also gets
					// users and groups read fresh from the database, so these include the ones
					// just imported, together with all existing views.
					List<ConfigurationDtoView> allViews = new ArrayList<>();
					if (shouldImport(config.getViews().getPrivateViews())) {
						allViews.addAll(config.getViews().getPrivateViews().getOnlySelectedElements());
					}
					if (shouldImport(config.getViews().getPublicViews())) {
						allViews.addAll(config.getViews().getPublicViews().getOnlySelectedElements());
					}
					importedViews = importViews.importConfiguration(allViews, importUsers.getUsersFromBase(), importGroups.getGroupsFromBase(), viewService.getViews(ViewFetchType.ALL), importAudit, isOverrideMode);
				}

				// USERS SETTINGS
				if (shouldImport(config.getUsers())) {
					for (ConfigurationDtoUser user : config.getUsers().getOnlySelectedElements()) {
						importUsers.importSettings(user, importedDocClasses, importedLinks, importedViews);
					}
				}

				if (shouldImport(config.getCalendars())) {
				  // Receives the whole calendars node, not a filtered list.
				  importCalendars.importConfiguration(config.getCalendars(), importAudit, isOverrideMode);
                }

				if (shouldImport(config.getScheduledTasks())) {
					importScheduledTasks.importConfiguration(
							config.getScheduledTasks().getOnlySelectedElements(), deactivateScheduledTasks, importAudit, isOverrideMode
					);
				}

                if (shouldImport(config.getFavourites())) {
                    configurationImporterFavourites.importConfig(config.getFavourites(), importAudit, isOverrideMode);
                }

				// Plugins run inside the same transaction, after favourites and before dashboards;
				// each plugin also gets its own audit entry.
				importPlugins(config);
				// DASHBOARDS
				if (shouldImport(config.getDashboards())) {
					importDashboards.importConfiguration(config.getDashboards().getOnlySelectedElements(), importAudit, isOverrideMode);
				}

				if (shouldImport(config.getTranslations())) {
					try {
						importTranslations.importConfiguration(config.getTranslations().getOnlySelectedElements(), importAudit);
					} catch (JsonProcessingException e) {
						throw new ServiceException(e);
					}
				}

				if (shouldImport(config.getPasswordPolicy())) {
					// Policy definitions are imported before assignments; the global policy import
					// takes no override flag.
					if (shouldImport(config.getPasswordPolicy().getPasswordPoliciesDefinitions())) {
						importPasswordPolicies.importConfiguration(
								config.getPasswordPolicy().getPasswordPoliciesDefinitions().getOnlySelectedElements(), importAudit, isOverrideMode
						);
					}

					if (shouldImport(config.getPasswordPolicy().getGlobalPasswordPolicy())) {
						importGlobalPasswordPolicies.importConfiguration(
								config.getPasswordPolicy().getGlobalPasswordPolicy().getOnlySelectedElements(), importAudit
						);
					}

					if (shouldImport(config.getPasswordPolicy().getAssignedPasswordProfiles())) {
						importPasswordPolicyAssignments.importConfiguration(
								config.getPasswordPolicy().getAssignedPasswordProfiles().getOnlySelectedElements(), importAudit, isOverrideMode
						);
					}
				}
			});

			// Runs after the transaction returns. Rescheduling happens only when the
			// scheduled-tasks node is selected and has at least one selected task.
			boolean anyScheduledTasksPresent = shouldImport(config.getScheduledTasks())
				&& CollectionUtils.isNotEmpty(config.getScheduledTasks().getOnlySelectedElements());

			if (shouldImport(config.getScheduledTasks()) && anyScheduledTasksPresent) {
				ScheduledTasksManager.getInstance().getScheduler().scheduleAllActiveTasks();
			}
			auditSystemImport(systemConfigImportStartDate, true, importAudit.getParameters());
		} catch (Exception e) {
			auditSystemImport(systemConfigImportStartDate, false, new HashMap<>());
			throw e;
		}
	}

	/**
	 * Plugins are imported in the order given by sortPluginsByImportOrder. Plugins listed in
	 * MigratedPlugin are skipped with a warning. A failure stops the loop and throws
	 * PluginsException, whose message lists the imported plugins, the failing one and the rest.
	 * For example, with order A, B, C where B fails, it reports 1 imported (A), failed B, and 1
	 * not imported (C).
	 */
	private void importPlugins(ConfigurationDtoRoot config) {
		if (shouldImport(config.getPlugins())) {
			List<PluginConfigurationDtoRoot> sortedPlugins =
				pluginConfigurationService.sortPluginsByImportOrder(config.getPlugins().getOnlySelectedElements());
			// Holds successfully imported plugin ids in import order for the failure message.
			List<String> importedPlugins = new LinkedList<>();
			for (PluginConfigurationDtoRoot plugin : sortedPlugins) {
				String pluginKey = plugin.getPluginId();

				if (MigratedPlugin.contains(pluginKey)) {
					log.warn(
						"The plugin {} is on the list of plugins migrated to the system. "
							+ "Skipping plugin configuration import from 'plugins' config tree node.",
						pluginKey
					);
					continue;
				}

				// Checked after the migration test, so unselected plugins are silently skipped.
				if (shouldImport(plugin)) {
					Date startImport = new Date();
					try {
						// Each plugin gets its own audit collector, separate from the system-level
						// one.
						ConfigurationTransferAudit importPluginAudit = new ConfigurationTransferAudit();
						pluginConfigurationService.importPluginConfiguration(plugin, importPluginAudit);
						log.trace("[CONFIG TRANSFER] Plugin {} imported", pluginKey);
						auditPluginImport(pluginKey, startImport, true, importPluginAudit.getParameters());
						importedPlugins.add(pluginKey);
						log.trace("[CONFIG TRANSFER] Plugin {} imported", pluginKey);
					} catch (Exception e) {
						auditPluginImport(pluginKey, startImport, false, new HashMap<>());
						String importedPluginsParam = String.join(", ", importedPlugins);
						// Every plugin that is neither the failing one nor already imported counts
						// as not imported, including plugins skipped as migrated or unselected.
						List<String> notImportedPlugins = sortedPlugins.stream()
							.filter(p -> !pluginKey.equals(p.getPluginId()) && !importedPlugins.contains(p.getPluginId()))
							.map(PluginConfigurationDtoRoot::getPluginId)
							.collect(Collectors.toList());
						String notImportedPluginsParam = String.join(", ", notImportedPlugins);
						String msg = messageHelper
							.getMessage(
								"AUDIT_CONFIG_TRANSFER_IMPORT_PLUGINS_FAIL_MSG",
								new Object[]{importedPlugins.size(), importedPluginsParam, pluginKey, notImportedPlugins.size(), notImportedPluginsParam}
							);
						throw new PluginsException(msg, e);
					}
				}
			}
		}
	}

	/**
	 * Restores users and groups after a failed import, matching users by userName and groups by
	 * name. Positions are cleared on every imported user before anything else runs.
	 */
	private void rollbackUsersAndGroups(List<User> oldUsers, List<User> importedUsers, List<UserGroup> oldGroups, List<UserGroup> importedGroups) {
		List<String> oldGroupsNames = oldGroups.stream().map(UserGroup::getName).collect(Collectors.toList());
		importedUsers.forEach(u -> u.setPositions(null));
		for (User impUser : importedUsers) {
			// Picks the first snapshot user with an equal userName; no match means the import
			// created the user.
			Optional<User> oldUser = oldUsers.stream().filter(u -> u.getUserName().equals(impUser.getUserName())).findFirst();
			if (oldUser.isPresent()) {
				List<String> importedUserGroups = impUser.getGroups().stream().map(UserGroup::getName).collect(Collectors.toList());
				List<String> oldUserGroups = oldUser.get().getGroups().stream().map(UserGroup::getName).collect(Collectors.toList());

				// Leaves only the groups added by the import. For example, imported [A, B, C]
				// minus old [A] gives [B, C], which are then removed.
				importedUserGroups.removeAll(oldUserGroups);
				userService.removeUserFromGroups(impUser.getUserName(), importedUserGroups);
				// The old user record is written back, and then its original group memberships are
				// added again.
				userService.updateUser(oldUser.get());
				try {
					userService.addUserToGroups(oldUser.get().getUserName(), oldUser.get().getGroups().stream().map(UserGroup::getName).collect(Collectors.toList()));
				} catch (UserNotFoundException | GroupNotFoundException e) {
					log.error("rollback import Users And Groups error: ");
					throw new IllegalArgumentException(e);
				}
			} else {
				// Users created by the import are deactivated and then deleted.
				userService.deactivateUser(impUser.getUserName());
				userService.deleteUser(impUser.getUserName());
			}
		}

		for (UserGroup impGroup : importedGroups) {
			// For a group that existed before, updateGroup is called with the imported group
			// object; groups created by the import are deleted.
			if (oldGroupsNames.contains(impGroup.getName())) {
				try {
					userService.updateGroup(impGroup);
				} catch (GroupNotFoundException e) {
					log.error("rollback import Users And Groups error: ");
					throw new IllegalArgumentException(e);
				}
			} else {
				try {
					userService.deleteGroup(impGroup.getName());
				} catch (GroupNotFoundException e) {
					log.error("rollback import Users And Groups error: ");
					throw new IllegalArgumentException(e);
				}
			}
		}
	}

	/**
	 * Treats a null node the same as an unselected one; every node in the tree is gated through
	 * this.
	 */
	private boolean shouldImport(ConfigurationDtoConfigObject object) {
		return object != null && object.getMetadata().isSelected();
	}

	private void auditSystemImport(Date started, boolean success, Map<String, Object> params) {
		// The username comes from the session and falls back to an unknown marker; start and stop
		// times bound the logged interval.
		ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_CONFIG_TRANSFER_IMPORT)
							.success(success)
							.params(params)
							.started(started)
							.stopped(new Date())
							.username(SessionUtils.getLoggedUserNameOrUnknown())
							.build()
							.log();
	}

	private void auditPluginImport(String pluginId, Date started, boolean success, Map<String, Object> params) {
		// Mutates the given map. On success this is the plugin audit's own parameter map; on
		// failure it is a fresh HashMap.
		params.put("PLUGINID", pluginId);
		ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_CONFIG_TRANSFER_IMPORT_PLUGINS)
							.success(success)
							.params(params)
							.started(started)
							.stopped(new Date())
							.username(SessionUtils.getLoggedUserNameOrUnknown())
							.build()
							.log();
	}
}
