// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.ParticipantMap;
import org.enhydra.shark.api.client.wfservice.ParticipantMappingAdministration;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/** Participants of loaded packages, and their mappings to users and groups (table participantmappings). */
public class ParticipantMappingAdministrationImpl implements ParticipantMappingAdministration {

	/** A participant mapping (or, with no user, a participant of a definition). */
	public static class ParticipantMapImpl implements ParticipantMap {
		private final String packageId;
		private final String processDefinitionId;
		private final String participantId;
		private final String username;
		private final boolean isGroupUser;

		public ParticipantMapImpl(String packageId, String processDefinitionId, String participantId, String username, boolean isGroupUser) {
			this.packageId = packageId;
			this.processDefinitionId = processDefinitionId;
			this.participantId = participantId;
			this.username = username;
			this.isGroupUser = isGroupUser;
		}

		public String getPackageId() {
			return packageId;
		}

		public String getProcessDefinitionId() {
			return processDefinitionId;
		}

		public String getParticipantId() {
			return participantId;
		}

		public String getUsername() {
			return username;
		}

		public boolean getIsGroupUser() {
			return isGroupUser;
		}
	}

	public ParticipantMap[] getAllParticipants() throws BaseException {
		List<ParticipantMap> r = new ArrayList<>();
		for (String id : SharkEngineManager.getInstance().getXMLInterface().getAllPackageIds()) {
			addParticipants(r, id, null);
		}
		return r.toArray(new ParticipantMap[0]);
	}

	public ParticipantMap[] getAllParticipants(String pkgId) throws BaseException {
		List<ParticipantMap> r = new ArrayList<>();
		addParticipants(r, pkgId, null);
		return r.toArray(new ParticipantMap[0]);
	}

	public ParticipantMap[] getAllParticipants(String pkgId, String pDefId) throws BaseException {
		List<ParticipantMap> r = new ArrayList<>();
		addParticipants(r, pkgId, pDefId);
		return r.toArray(new ParticipantMap[0]);
	}

	/** Package participants, and those of each (or the given) process definition. */
	private static void addParticipants(List<ParticipantMap> r, String pkgId, String pDefId) throws BaseException {
		Package p = WfEngine.packageOf(pkgId, null);
		if (pDefId == null) {
			for (Object o : p.getParticipants().toElements()) {
				r.add(new ParticipantMapImpl(pkgId, null, ((Participant) o).getId(), null, false));
			}
		}
		for (Object o : p.getWorkflowProcesses().toElements()) {
			WorkflowProcess wp = (WorkflowProcess) o;
			if (pDefId != null && !pDefId.equals(wp.getId())) {
				continue;
			}
			for (Object po : wp.getParticipants().toElements()) {
				r.add(new ParticipantMapImpl(pkgId, wp.getId(), ((Participant) po).getId(), null, false));
			}
		}
	}

	private static ParticipantMap[] mappings(String where, Object... params) throws BaseException {
		return Tx.read(t -> {
			List<ParticipantMap> r = new ArrayList<>();
			for (Map<String, Object> m : WfEngine.query(t, "SELECT * FROM participantmappings" + where + " ORDER BY objectid", params)) {
				r.add(new ParticipantMapImpl(WfEngine.str(m.get("packageid")), WfEngine.str(m.get("processdefinitionid")), WfEngine.str(m.get("participantid")),
						WfEngine.str(m.get("username")), Boolean.TRUE.equals(m.get("isgroupuser"))));
			}
			return r.toArray(new ParticipantMap[0]);
		});
	}

	public ParticipantMap[] getAllParticipantMappings() throws BaseException {
		return mappings("");
	}

	public ParticipantMap[] getParticipantMappings(String pkgId, String pDefId, String participantId) throws BaseException {
		return pDefId == null ? mappings(" WHERE packageid = ? AND participantid = ?", pkgId, participantId)
				: mappings(" WHERE packageid = ? AND processdefinitionid = ? AND participantid = ?", pkgId, pDefId, participantId);
	}

	public String[] getAllGroupnames() throws BaseException {
		return new UserGroupAdministrationImpl().getAllGroupnames();
	}

	public String[] getAllUsers(String groupName) throws BaseException {
		return new UserGroupAdministrationImpl().getAllUsers(groupName);
	}
}
