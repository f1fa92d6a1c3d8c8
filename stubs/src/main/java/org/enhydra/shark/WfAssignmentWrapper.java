// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.CannotAcceptSuspended;
import org.enhydra.shark.api.client.wfmodel.InvalidResource;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;

/** The offer of an activity to a user (a row of assignmentstable). */
public class WfAssignmentWrapper implements WfAssignment, WfAssignmentInternal {

	private final String procId;
	private final String actId;
	private String username;

	public WfAssignmentWrapper(String procId, String actId, String username) {
		this.procId = procId;
		this.actId = actId;
		this.username = username;
	}

	private Map<String, Object> row(SharkTransaction t) throws BaseException {
		Map<String, Object> r = WfEngine.assignmentRow(t, procId, actId, username);
		if (r == null) {
			throw new BaseException("Activity " + actId + " is not assigned to " + username);
		}
		return r;
	}

	public WfActivityWrapper activity(SharkTransaction t) throws BaseException {
		row(t);
		return new WfActivityWrapper(procId, actId);
	}

	public WfActivity activity() throws BaseException {
		return new WfActivityWrapper(procId, actId);
	}

	public WfResourceImpl assignee(SharkTransaction t) throws BaseException {
		row(t);
		return new WfResourceImpl(username);
	}

	public void set_assignee(SharkTransaction t, WfResource newValue) throws BaseException, InvalidResource {
		row(t);
		String to = newValue.resource_key(t);
		WfEngine.reassign(t, procId, actId, username, to);
		username = to;
	}

	public boolean get_accepted_status(SharkTransaction t) throws BaseException {
		return Boolean.TRUE.equals(row(t).get("isaccepted"));
	}

	public void set_accepted_status(SharkTransaction t, boolean accept) throws BaseException, CannotAcceptSuspended {
		WfEngine.setAccepted(t, procId, actId, username, accept);
	}

	public void delete(SharkTransaction t) throws BaseException {
		WfEngine.deleteAssignment(t, procId, actId, username);
	}

	String processId() {
		return procId;
	}

	String activityId() {
		return actId;
	}

	String username() {
		return username;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WfAssignmentWrapper && ((WfAssignmentWrapper) o).procId.equals(procId) && ((WfAssignmentWrapper) o).actId.equals(actId)
				&& ((WfAssignmentWrapper) o).username.equals(username);
	}

	@Override
	public int hashCode() {
		return (actId + "#" + username).hashCode();
	}
}
