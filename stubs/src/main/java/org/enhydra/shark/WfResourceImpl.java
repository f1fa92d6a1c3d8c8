// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;

/** A user known to the engine (a row of resourcestable) and the work offered to them. */
public class WfResourceImpl implements WfResource, WfResourceInternal {

	private final String username;

	/** Makes the resource row of the user when it is missing. */
	protected WfResourceImpl(SharkTransaction t, String resourceKey) throws BaseException {
		this.username = resourceKey;
		WfEngine.resourceOid(t, resourceKey);
	}

	WfResourceImpl(String username) {
		this.username = username;
	}

	public String resource_key(SharkTransaction t) throws BaseException {
		return username;
	}

	public boolean is_member_of_work_items(SharkTransaction t, WfAssignment member) throws BaseException {
		if (!(member instanceof WfAssignmentWrapper)) {
			return false;
		}
		WfAssignmentWrapper a = (WfAssignmentWrapper) member;
		Map<String, Object> r = WfEngine.assignmentRow(t, a.processId(), a.activityId(), username);
		return r != null && Boolean.TRUE.equals(r.get("isvalid"));
	}

	public WfAssignmentInternal getAssignment(SharkTransaction t, String procId, String actId) throws BaseException {
		return WfEngine.assignmentRow(t, procId, actId, username) == null ? null : new WfAssignmentWrapper(procId, actId, username);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WfResourceImpl && ((WfResourceImpl) o).username.equals(username);
	}

	@Override
	public int hashCode() {
		return username.hashCode();
	}
}
