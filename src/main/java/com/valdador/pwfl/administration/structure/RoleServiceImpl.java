/*
 * Manages Role entities and their links to Position entities, and keeps stored roles in step with
 * Shark workflow packages. Linking and unlinking load a position, change its role collection and
 * save it through positionDao.update. syncAllRoles and syncRolesWithPackage create a Role for each
 * non-system participant that is not yet stored. deleteRolesFromPackage removes substitutions and
 * then roles of a package that is no longer open. deleteUnusedRolesFromPackage deletes roles
 * absent from all versions of a package, detaching them from their positions first.
 */
package com.valdador.pwfl.administration.structure;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.xpdl.packages.PackageDetails;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.ParticipantMap;
import org.enhydra.shark.api.client.wfservice.ParticipantMappingAdministration;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.ParticipantType;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("roleService")
@Transactional
@Provides(RoleService.class)
public class RoleServiceImpl implements RoleService {

	private static final Logger log = LoggerFactory.getLogger(RoleServiceImpl.class);

	@Autowired
	private PositionDao positionDao;

	@Autowired
	private RoleDao roleDao;

	@Autowired
	private QueryExecutor executor;

	@Autowired
	private PositionFinder positionFinder;

	@Autowired
	private RoleFinder roleFinder;

	/**
	 * Dodaje relacje między stanowiskiem, a rolą
	 */
	@Override
	public void addRole(Long positionId, Long roleId) {
		Position position = positionDao.get(positionId);
		Role role = getRole(roleId);
		position.addRole(role);
		positionDao.update(position);
	}

	public void addRoles(Long positionId, List<Long> roleIds) {
		// All roles are added before one update, so the position is saved once rather than once
		// per role.
		Position position = positionDao.get(positionId);
		for (Long roleId : roleIds) {
			position.addRole(getRole(roleId));
		}
		positionDao.update(position);
	}

	public boolean doesUserHasRole(String userName, Long roleId) {
		DetachedCriteria dc = DetachedCriteria.forClass(Role.class);
		dc = dc.createAlias("positions", "positions");
		dc = dc.createAlias("positions.user", "user");
		dc.add(Restrictions.idEq(roleId));
		dc.add(Restrictions.eq("user.userName", userName));

		List<Role> list = executor.findByCriteria(dc);
		// True when at least one of the user's positions holds the role with this id.
		if (list.isEmpty()) {
			return false;
		}
		return true;
	}

	public void detachRole(Long positionId, Long roleId) {
		Position position = positionDao.get(positionId);
		Role role = getRole(roleId);
		// Removal relies on the loaded Role being equal to the element held in the position's
		// collection.
		position.getRoles().remove(role);
		positionDao.update(position);
	}

	public void detachRole(String userName, Long roleId) {
		Role role = getRole(roleId);
		List<Position> positions = positionFinder.findByUserName(userName, "roles");
		// Every position of the user is saved, whether or not it held the role.
		for (Position position : positions) {
			if (position.getRoles().contains(role)) {
				position.getRoles().remove(role);
			}
			positionDao.update(position);
		}
	}

	@Override
	public void detachAllRoles(Long positionId) {
		Position position = positionDao.get(positionId);
		// Removes all role links of the position by replacing the collection with null before
		// saving.
		position.setRoles(null);
		positionDao.update(position);
	}

	@Override
	public Role getRole(String packageId, String processDefId, String roleId) {
		return roleDao.getRole(packageId, processDefId, roleId);
	}

	@Override
	public Role getRole(Long roleId) {
		return roleDao.get(roleId);
	}
	
	public List<Role> getRolesForPosition(Long positionId, String sortBy, SortDirection sortDirection) {
		return roleFinder.findByPosition(positionId).stream()
				.sorted(DtoComparator.of(Role.class, sortBy, sortDirection))
				.collect(Collectors.toList());
	}

	@Override
	public void syncRolesWithPackage(String packageId) {
		ParticipantMappingAdministration pma = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration();
		ParticipantMap[] participants = getParticipants(packageId, pma);
		for (ParticipantMap participant : participants) {
			String roleId = participant.getParticipantId();
			String processDefId = participant.getProcessDefinitionId();
			// Skips system participants and roles already stored, so running the sync again
			// creates no duplicates.
			if (isNotSystemRole(packageId, processDefId, roleId) && roleNotExist(packageId, processDefId, roleId)) {
				Role role = new Role(packageId, processDefId, roleId);
				log.info("Tworzę role: " + role);
				roleDao.save(role);
			}
		}
	}

	private boolean isNotSystemRole(String packageId, String processDefId, String roleId) {
		Participant part = null;
		// A null process definition id means the participant is declared at package level, so it
		// is looked up in the package instead of a process.
		if (processDefId != null) {
			WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
			part = wp.getParticipant(roleId);
		} else {
			org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackage(packageId);
			part = pack.getParticipant(roleId);
		}

		ParticipantType pt = part.getParticipantType();
		log.info("PackageId: [{}] ProcessDefId: [{}] RoleId: [{}] RoleType: [{}]", packageId, processDefId, roleId, pt.getType());
		// The type check ignores case, so "system" and "SYSTEM" are both excluded.
		if (pt.getType().equalsIgnoreCase("SYSTEM")) {
			return false;
		}

		return true;
	}

	private boolean roleNotExist(String packageId, String processDefId, String roleId) {
		Role role = getRole(packageId, processDefId, roleId);
		if (role == null) {
			return true;
		}
		return false;
	}

	private ParticipantMap[] getParticipants(String packageId, ParticipantMappingAdministration pma) {
		try {
			// Shark's checked BaseException is wrapped in the unchecked ServiceException.
			return pma.getAllParticipants(packageId);
		} catch (BaseException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public void deleteRolesFromPackage(String packageId) {
		PackageAdministration pa = Shark.getInstance().getAdminInterface().getPackageAdministration();

		try {
			// Roles are removed only after the package has been unloaded. The ServiceException
			// thrown for an open package is caught below and wrapped in another ServiceException.
			if (pa.isPackageOpened(packageId)) {
				throw new ServiceException("Nie można usunąć ról pakietu, ponieważ pakiet: " + packageId + " nie został wyładowany");
			} else {
				log.info("Pakiet został całkowicie wyładowany");
				// Substitutions that point at the package's roles are deleted before the roles, so
				// no substitution is left referring to a deleted role.
				deleteSubstitutions(packageId);
				executeDeleteRolesFromPackage(packageId);
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	private void deleteSubstitutions(String packageId) {
		// A bulk HQL delete that selects the package's roles by id in a subquery, without loading
		// any entity.
		Query query = executor.createQuery("delete Substitution s where s.role in (select r.id from Role r " + "where r.packageId=:packageId)");
		query.setParameter("packageId", packageId);
		query.executeUpdate();
	}

	private void executeDeleteRolesFromPackage(String packageId) {
		Query query = executor.createQuery("delete Role r where r.packageId=:packageId");
		query.setParameter("packageId", packageId);
		query.executeUpdate();
	}

	@SuppressWarnings("unchecked")
	@Override
	@SneakyThrows
	public void deleteUnusedRolesFromPackage(String packageId) {
		Query query = executor.createQuery("from Role r where r.packageId=:packageId");
		query.setParameter("packageId", packageId);
		// Holds every stored role of the package, system and non-system alike.
		List<Role> systemRolesForPackage = query.list();

		Set<PackageDetails> allPackageDetails = XpdlPackageManager.getInstance().getAllPackagesDetails(packageId);

		systemRolesForPackage.forEach(role -> {
			if (!roleExistsInAnyPackageVersion(allPackageDetails, role)) {
				// Each role is unlinked from all its positions before it is deleted.
				role.getPositions().forEach(position -> {
					detachRole(position.getId(), role.getId());
				});
				roleDao.delete(role);
				log.info("Usunięto rolę '" + role.getRoleId() + "', która nie istnieje już w żadnej wersji pakietu '" + packageId + "'");

			}

		});

	}

	/**
	 * A role survives if some version lists its id as a package-level participant, or has a
	 * process with the role's process definition id that lists it. E.g. role "Clerk" of process
	 * "P1" stays while any version's process "P1" still names "Clerk".
	 */
	private boolean roleExistsInAnyPackageVersion(Set<PackageDetails> allPackageDetails, Role role) {
		for (PackageDetails packageDetails : allPackageDetails) {
			if (packageRoleExistsInPackageVersion(packageDetails.getParticipantsIds(), role.getRoleId())) {
				return true;
			}
			List<ProcessDetails> allProcessDetails = packageDetails.getProcessDetails();
			for (ProcessDetails processDetails : allProcessDetails) {
				if (roleExistsInProcessVersion(role, processDetails)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean packageRoleExistsInPackageVersion(Set<String> participantsIds, String roleId) {
		return participantsIds.contains(roleId);
	}

	private boolean roleExistsInProcessVersion(Role role, ProcessDetails processDetails) {
		// A role with a null process definition id never matches here, so package-level roles
		// survive only through the package participant check.
		return processDetails.getProcessDefinitionId().equals(role.getProcessDefId()) && processDetails.getParticipantIds().contains(role.getRoleId());
	}

	public void syncAllRoles() {
		PackageAdministration pa = Shark.getInstance().getAdminInterface().getPackageAdministration();
		try {
			// Only packages that are currently open are synced.
			String[] packages = pa.getOpenedPackageIds();
			log.info("Wszystkie pakiety: " + Arrays.toString(packages));
			for (String packageId : packages) {
				syncRolesWithPackage(packageId);
			}
		} catch (BaseException e) {
			throw new ServiceException(e);
		}
	}
}
