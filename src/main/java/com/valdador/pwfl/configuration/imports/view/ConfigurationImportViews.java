/*
 * Imports search views from configuration DTOs into the database inside one Spring transaction,
 * using the Hibernate current session for every write. importConfiguration loads one snapshot of
 * the existing views, view variables and view protections through the export service, then handles
 * each DTO in order. A DTO that matches a stored view by name and owner yields the stored view. A
 * new view is saved first, and then its variables, protections and variable distinctions are saved
 * under its generated id. The helpers that check users and groups decide whether a view's owner
 * and its share targets exist in the given user and group lists.
 */
package com.valdador.pwfl.configuration.imports.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit.ElementType;
import com.valdador.pwfl.configuration.converters.view.ConfigurationDtoViewConverter;
import com.valdador.pwfl.configuration.converters.view.ConfigurationDtoViewProtectionConverter;
import com.valdador.pwfl.configuration.converters.view.ConfigurationDtoViewVariableConverter;
import com.valdador.pwfl.configuration.converters.view.ConfigurationDtoViewVariableDistinguishConverter;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewProtection;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewProtectionsContainer;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariable;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariableDistinguish;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariablesContainer;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariablesDistinguishContainer;
import com.valdador.pwfl.configuration.exports.view.ConfigurationExportViews;
import com.valdador.pwfl.distinction.VariableDistinguishTable;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * Views importer
 *
 */
@Component
public class ConfigurationImportViews {

	/**
	 * Used only for the admin reassignment message and the skipped-view warning.
	 */
	private static final Logger log = LoggerFactory.getLogger(ConfigurationImportViews.class);

	/**
	 * Supplies the snapshots of views, view variables and view protections that are loaded once
	 * per import and searched in memory.
	 */
	@Autowired
	private ConfigurationExportViews exportViews;
	@Autowired
	private SessionFactory sessionFactory;


	/**
	 * Returns the stored view for each matched DTO and the newly saved view for each created one.
	 * DTOs that are skipped are left out of the result. An empty or null DTO list returns an empty
	 * list and loads no snapshot.
	 */
	@Transactional
	public List<UserSearchViewTable> importConfiguration(
			List<ConfigurationDtoView> viewsDto, 
			List<User> usersInBase,
			List<UserGroup> groupsInBase,
			ConfigurationTransferAudit importAudit) {
		List<UserSearchViewTable> importedViews =new ArrayList<>();
		if(CollectionUtils.isNotEmpty(viewsDto)) {
			// The snapshots are taken once, before the loop. Views saved later in this loop are
			// not added to them, so later lookups only see rows that existed before the import.
			List<UserSearchViewTable> viewsInBase = exportViews.getAllViews();
			List<AdvanceSearchVariableTable> viewsVariablesInBase = exportViews.getAllViewsVariables();
			List<UserSearchViewProtectionTable> viewProtectionsInBase = exportViews.getAllViewsProtections();

			for(ConfigurationDtoView viewDto : viewsDto) {
				UserSearchViewTable view = ConfigurationDtoViewConverter.convertToEntity(viewDto);
				Optional<UserSearchViewTable> viewInBase = Optional.empty();
				// Checks whether the owner named in the DTO is in the given user list, matched by
				// exact user name.
				boolean ownerExistInBase = usersInBase.stream().anyMatch(u -> u.getUserName().equals(viewDto.getUserName()));
				// The existing-view lookup only runs when the owner exists or the view is public.
				// A private view whose owner is missing skips the lookup and is then dropped at
				// the continue in the else branch.
				if(ownerExistInBase || isPublicView(view.getAccessLevel())) {
					viewInBase = findView(view.getViewName(), view.getUserName(), viewsInBase);  
				}
				if(viewInBase.isPresent()) {
					viewDto.getMetadata().setCanBeOverride(false);
					if(viewDto.getMetadata().isCanBeOverride()) {
						viewInBase.get().setViewDescr(viewDto.getViewDescr());
						viewInBase.get().setAccessLevel(viewDto.getAccessLevel());
						viewInBase.get().setSource(viewDto.getSource());
						viewInBase.get().setValues(viewDto.getValues());
						viewInBase.get().setShowFormOnResult(viewDto.getShowFormOnResult());
						viewInBase.get().setShowSearchResultOnResult(viewDto.getShowSearchResultOnResult());
						viewInBase.get().setAcceptManyTasks(viewDto.getAcceptManyTasks());
						viewInBase.get().setIconColor(ObjectUtils.defaultIfNull(viewDto.getColor(), DivanteColor.BLUE));
						viewInBase.get().setIconName(ObjectUtils.defaultIfNull(viewDto.getIcon(), DivanteIcon.WINDOWS));
						viewInBase.get().setSearchFormModel(viewDto.getSearchFormModel());
						viewInBase.get().setShowOnlyLatestActivityDetails(viewDto.isShowOnlyLatestActivityDetails());
						getCurrentSession().update(viewInBase.get());
						
						Long viewId = viewInBase.get().getId();
						List<AdvanceSearchVariableTable> thisViewVariablesInBase = viewsVariablesInBase.stream().filter(v -> viewId.toString().equals(v.getViewid())).collect(Collectors.toList());
						mergeViewVariables(viewId, viewDto.getVariables(), thisViewVariablesInBase);
						
						List<UserSearchViewProtectionTable> thisViewProtectionsInBase = viewProtectionsInBase.stream().filter(v -> viewId.equals(v.getViewId())).collect(Collectors.toList());
						mergeViewProtections(viewId, viewDto.getProtections().getList(), thisViewProtectionsInBase, usersInBase, groupsInBase);
					}
					// The stored entity goes into the result, not the converted DTO, so callers
					// get the row that already has its id.
					importedViews.add(viewInBase.get());
				} else {
					if(!ownerExistInBase) {
						// A public view with a missing owner is kept only if at least one of its
						// share targets resolves to a known user or group. Otherwise it is
						// skipped.
						if(isPublicView(view.getAccessLevel()) && !noneViewSharedResourceImported(viewDto.getProtections(), usersInBase, groupsInBase)) {
							log.info("Owner of public view '" + view.getViewName() + "' - " + view.getUserName() + " not exist in base. View will be assigned to admin user");
							// The fallback owner is found by the exact user name "admin". If there
							// is no such user, the exception propagates, and Spring's default
							// rollback for unchecked exceptions undoes the whole import.
							Optional<User> admin = usersInBase.stream().filter(u -> u.getUserName().equals("admin")).findFirst();
							if(admin.isPresent()) {
								// Renames the view so it does not clash with admin's own views.
								// For example, view "Orders" owned by "sales" becomes
								// "Orders-sales" owned by admin.
								String newViewName = view.getViewName() + "-" + view.getUserName();
								Optional<UserSearchViewTable> adminViewInBase = findView(newViewName, admin.get().getUserName(), viewsInBase);
								if(!adminViewInBase.isPresent()) {
									view.setUserName(admin.get().getUserName());
									view.setViewName(newViewName);
								} else {
									log.warn("View " + newViewName + " assigned to user " + admin.get().getUserName() + " exist in base. View skipped");
									continue;
								}
							} else {
								throw new PluginsException("User admin not exist");
							}
						} else {
							continue;
						}
					}
					// Only views whose owner exists can reach this point with no resolvable share
					// target, because a missing owner with none was skipped above. A public view
					// in that case is stored as PRIVATE.
					if(isPublicView(view.getAccessLevel()) && noneViewSharedResourceImported(viewDto.getProtections(), usersInBase, groupsInBase)) {
						view.setAccessLevel(ViewAccessLevel.PRIVATE);
					}
					// The view must be saved before its child rows, because Hibernate's save
					// assigns the generated id that the three imports below use.
					getCurrentSession().save(view);
					importViewVariables(view.getId(), viewDto.getVariables());
					importViewProtections(view.getId(), viewDto.getProtections(), usersInBase, groupsInBase);
					importViewVariablesDistinguish(view.getId(), viewDto.getVariableDistinguish());
					// The audit bucket follows the access level after any downgrade to PRIVATE, so
					// a downgraded view is recorded as private.
					if(isPublicView(view.getAccessLevel())) {
						importAudit.addElement(ElementType.VIEWS_PUBLIC, view.getViewName());
					} else {
						importAudit.addElement(ElementType.VIEWS_PRIVATE, view.getViewName());
					}
					importedViews.add(view);
				}
			}
		}
		return importedViews;
	}

	/**
	 * The access level must be non-null, because equals is called on it.
	 */
	private boolean isPublicView(ViewAccessLevel accessLevel) {
		return accessLevel.equals(ViewAccessLevel.PUBLIC);
	}

	/**
	 * Matches on both view name and owner. The same view name under another user counts as a
	 * different view.
	 */
	private Optional<UserSearchViewTable> findView(String viewName, String userName, List<UserSearchViewTable> views) {
		return views.stream().filter(v -> v.getViewName().equals(viewName) && v.getUserName().equals(userName)).findAny();
	}

	/**
	 * Does nothing unless the container exists and its metadata marks it selected. The view id is
	 * stored as a string in the variable row.
	 */
	private void importViewVariables(Long viewId, ConfigurationDtoViewVariablesContainer variablesDto) {
		if(variablesDto != null && variablesDto.getMetadata().isSelected()) {
			for(ConfigurationDtoViewVariable varDto : variablesDto.getList()) {
				AdvanceSearchVariableTable viewVar = ConfigurationDtoViewVariableConverter.convertToEntity(varDto);
				viewVar.setViewid(viewId.toString());
				getCurrentSession().save(viewVar);
			}
		}
	}

	/**
	 * Matches variables by name within the given view's stored variables. A match is updated field
	 * by field, and any other variable is saved as a new row under viewId. The search mode is only
	 * overwritten when the DTO supplies one, so a null keeps the stored mode.
	 */
	private void mergeViewVariables(Long viewId, ConfigurationDtoViewVariablesContainer variablesDto, List<AdvanceSearchVariableTable> viewVariablesInBase) {	
		if(variablesDto != null && variablesDto.getMetadata().isSelected()) {
			for(ConfigurationDtoViewVariable viewVarDto : variablesDto.getList()) {
				AdvanceSearchVariableTable viewVar = ConfigurationDtoViewVariableConverter.convertToEntity(viewVarDto);
				Optional<AdvanceSearchVariableTable> viewVarInBase = viewVariablesInBase.stream().filter(v -> v.getName().equals(viewVar.getName())).findAny();
				if(viewVarInBase.isPresent()) {
					viewVarInBase.get().setValue(viewVarDto.getValue());
					viewVarInBase.get().setValue2(viewVarDto.getValue2());
					viewVarInBase.get().setSortType(viewVarDto.getSortType());
					viewVarInBase.get().setPosition(viewVarDto.getPosition());
					viewVarInBase.get().setActive(viewVarDto.getActive());
					viewVarInBase.get().setUppercase(viewVarDto.getUppercase());
					if(viewVarDto.getSearchMode() != null) {
						viewVarInBase.get().setSearchMode(SearchMode.getEnum(viewVarDto.getSearchMode()));
					}
					getCurrentSession().update(viewVarInBase.get());
				} else {
					viewVar.setViewid(viewId.toString());
					getCurrentSession().save(viewVar);
				}
			}
		}
	}

	/**
	 * Uses the same selected-container gate as the variable import. Each entry is then filtered by
	 * importViewProtection.
	 */
	private void importViewProtections(Long viewId, ConfigurationDtoViewProtectionsContainer protectionsDto, List<User> importedUsers, List<UserGroup> importedGroups) {
		if(protectionsDto != null && protectionsDto.getMetadata().isSelected()) {
			for(ConfigurationDtoViewProtection viewProtectionDto : protectionsDto.getList()) {
				importViewProtection(viewId, viewProtectionDto, importedUsers, importedGroups);
			}
		}
	}

	/**
	 * Skips a DTO entry when a stored protection already has the same isGroup flag and share id.
	 * Only the new entries are passed on, and they are still subject to the share-target check.
	 */
	private void mergeViewProtections(Long viewId, List<ConfigurationDtoViewProtection> protectionsDto, List<UserSearchViewProtectionTable> viewProtectionsInBase, List<User> importedUsers, List<UserGroup> importedGroups) {
		for(ConfigurationDtoViewProtection viewProtDto : protectionsDto) {
			if(viewProtectionsInBase.stream().noneMatch(v -> v.getIsGroup().equals(viewProtDto.getIsGroup()) && v.getShareUserId().equals(viewProtDto.getShareUserId()))) {
				importViewProtection(viewId, viewProtDto, importedUsers, importedGroups); 
			}
		}
	}

	/**
	 * Saves a protection only when its share target resolves. Entries pointing at unknown users or
	 * groups are dropped without any message.
	 */
	private void importViewProtection(Long viewId, ConfigurationDtoViewProtection viewProtDto, List<User> usersInBase, List<UserGroup> groupsInBase) {
		if(resourcesImported(viewProtDto, usersInBase, groupsInBase)) {
			UserSearchViewProtectionTable viewProt = ConfigurationDtoViewProtectionConverter.convertToEntity(viewProtDto);
			viewProt.setViewId(viewId);
			getCurrentSession().save(viewProt);
		}
	}

	/**
	 * Saves each selected variable distinction against the new view's id, stored as a string as
	 * for variables.
	 */
	private void importViewVariablesDistinguish(Long viewId, ConfigurationDtoViewVariablesDistinguishContainer variableDistinguishDto) {
		if(variableDistinguishDto != null && variableDistinguishDto.getMetadata().isSelected())  {
			for(ConfigurationDtoViewVariableDistinguish varDistDto : variableDistinguishDto.getList()) {
				VariableDistinguishTable viewVarDist = ConfigurationDtoViewVariableDistinguishConverter.convertToEntity(varDistDto);
				viewVarDist.setViewId(viewId.toString());
				getCurrentSession().save(viewVarDist);
			}
		}
	}

	private boolean userImported(String userName, List<User> usersInBase) {
		return usersInBase.stream().anyMatch(u -> u.getUserName().equals(userName));
	}

	private boolean groupImported(String groupName, List<UserGroup> groupsInBase) {
		return groupsInBase.stream().anyMatch(g -> g.getName().equals(groupName));
	}


	/**
	 * Returns true when the list is empty or no entry resolves. For example, with shares to a
	 * missing user "x" and a missing group "g", the result is true.
	 */
	private boolean noneViewSharedResourceImported(ConfigurationDtoViewProtectionsContainer protections, List<User> usersInBase, List<UserGroup> groupsInBase) {
		return protections.getList().stream().noneMatch(resource -> resourcesImported(resource, usersInBase, groupsInBase));
	}

	/**
	 * For a group share, the share id is first checked against group names. If that fails, and for
	 * every user share, it is checked against user names. So a group entry whose id equals an
	 * existing user name still counts as resolved.
	 */
	private boolean resourcesImported(ConfigurationDtoViewProtection viewProt, List<User> usersInBase, List<UserGroup> groupsInBase) {
		if("true".equals(viewProt.getIsGroup())) {
			if(groupImported(viewProt.getShareUserId(), groupsInBase)) {
				return true;
			}
		}
		return userImported(viewProt.getShareUserId(), usersInBase);
	}

	/**
	 * Returns the session bound to the current transaction, so the writes above join the
	 * transaction that importConfiguration opens.
	 */
	private Session getCurrentSession() {
		return sessionFactory.getCurrentSession();
	}


}
