/*
 * Finds Role entities by position, by user name, by workflow activity or process definition, and
 * by case-insensitive text filters. Activity and process lookups read the XPDL process definition
 * through SharkFunctions, take each activity's performer as the role id, and resolve it to a
 * stored Role through RoleService. Position lookups go through PositionFinder, while user and
 * filter lookups use the RoleDao held in the inherited dao field. All methods run inside a Spring
 * transaction.
 */
package com.valdador.pwfl.administration.structure;

import com.talrarex.util.SharkFunctions;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("roleFinder")
@Transactional
@Provides(RoleFinder.class)
@Slf4j
public class RoleFinderImpl extends BaseFinderImpl<Role, Long, RoleDao> implements RoleFinder {

	@Autowired
	private PositionFinder positionFinder;

	@Autowired
	private RoleService roleService;

	/**
	 * Fills the inherited dao field, which findByCriteria and findRoles depend on.
	 */
	@Autowired
	public void setDao(RoleDao dao) {
		this.dao = dao;
	}

	@Override
	public List<Role> findByPosition(Long positionId) {
		Position position = positionFinder.get(positionId);
		// The position's roles go into a new list, so callers can change the result without
		// touching the position's own collection.
		List<Role> roles = new ArrayList<Role>();
		roles.addAll(position.getRoles());
		return roles;
	}

	/**
	 * Funkcja znajduje role dla podanego użytkownika
	 * 
	 * @param userName name of the user
	 * @return collection of roles for specified user
	 */
	public List<Role> findByUserName(String userName) {
		DetachedCriteria dc = DetachedCriteria.forClass(Role.class);
		// Joins each role to its positions and then to each position's user, so a role matches
		// when any of its positions belongs to the named user.
		dc = dc.createAlias("positions", "positions");
		dc = dc.createAlias("positions.user", "user");
		dc.add(Restrictions.eq("user.userName", userName));
		return this.findByCriteria(dc);
	}

	@Override
	public Role findByActivity(String packageId, String processDefId, String activityDefId) {
		// The role id is the performer named on the activity in the XPDL definition, and the
		// stored Role is keyed by package, process and that id.
		String roleId = getRoleId(packageId, processDefId, activityDefId);
		return roleService.getRole(packageId, processDefId, roleId);
	}

	private String getRoleId(String packageId, String processDefId, String activityDefId) {
		Activities activities = getActivities(processDefId);

		for (int i = 0; i < activities.size(); i++) {
			Activity activity = (Activity) activities.get(i);
			// A null activityDefId matches no activity and ends in the exception below.
			if (activity.getId().equals(activityDefId)) {
				return activity.getPerformer();
			}
		}
		// Reached when the process has no activity with the given id.
		throw new RuntimeException("Nie znaleziono roli dla zadani: " + activityDefId);
	}

	private Activities getActivities(String processDefId) {
		WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		// An unknown process definition id fails here instead of with a NullPointerException
		// further on.
		if (workflowProcess == null) {
			throw new RuntimeException("Process: " + processDefId + " does not exist");
		}

		return workflowProcess.getActivities();
	}

	@Override
	public List<Role> findByProcess(String processDefId) {
		Activities acts = getActivities(processDefId);
		// Roles are keyed by package as well as process, so the package id is derived from the
		// process definition.
		String packageId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(processDefId);
		List<Role> roles = new ArrayList<Role>();
		for (int i = 0; i < acts.size(); i++) {
			Activity act = (Activity) acts.get(i);
			log.info(act.getId());
			// findByActivity re-reads the activity list on every call. Activities whose performer
			// has no stored role give null and are skipped, and roles already collected are
			// skipped too, using Role equality.
			Role role = findByActivity(packageId, processDefId, act.getId());
			if (role != null && !roles.contains(role)) {
				roles.add(role);
			}
		}
		return roles;
	}

	/**
	 * Each filter is a case-insensitive substring match. StringUtils.containsIgnoreCase returns
	 * false when either side is null, so a null roleId or packageId drops every role, while an
	 * empty string keeps any non-null name. The package filter compares against the package name
	 * returned by PackageTranslationHelper, not the raw id; e.g. roleId "man" keeps a role named
	 * "Manager".
	 */
	public List<Role> findRoles(String roleId, String packageId, String processDefId) {
		return dao.getAll().stream()
				.filter(role -> StringUtils.containsIgnoreCase(role.getRoleName(), roleId))
				.filter(role -> StringUtils.containsIgnoreCase(PackageTranslationHelper
						.getPackageName(role.getPackageId()), packageId))
				.filter(role -> {
					// A blank processDefId turns off the process filter, so roles from every
					// process pass.
					if (StringUtils.isNotBlank(processDefId)) {
						return StringUtils.containsIgnoreCase(PackageTranslationHelper
								.getProcessName(role.getPackageId(), role.getProcessDefId()), processDefId);
					}
					return true;
				}).collect(Collectors.toList());
	}
	
}
