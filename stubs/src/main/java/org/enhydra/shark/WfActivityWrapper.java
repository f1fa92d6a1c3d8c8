// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.CannotComplete;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.InvalidState;
import org.enhydra.shark.api.client.wfmodel.ResultNotAvailable;
import org.enhydra.shark.api.client.wfmodel.TransitionNotAllowed;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfEventAudit;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.internal.working.WfActivityInternal;

/** An activity instance, reached by its process id and id; its state is kept in the engine tables. */
public class WfActivityWrapper implements WfActivity, WfActivityInternal {

	private final String procId;
	private final String actId;

	public WfActivityWrapper(String procId, String actId) {
		this.procId = procId;
		this.actId = actId;
	}

	private Map<String, Object> row(SharkTransaction t) throws BaseException {
		return WfEngine.activityRow(t, procId, actId);
	}

	public String key(SharkTransaction t) throws BaseException {
		return actId;
	}

	public String key() throws BaseException {
		return actId;
	}

	public String name(SharkTransaction t) throws BaseException {
		return WfEngine.str(row(t).get("name"));
	}

	public String name() throws BaseException {
		return Tx.read(this::name);
	}

	public void set_name(SharkTransaction t, String newValue) throws BaseException {
		row(t);
		WfEngine.update(t, "UPDATE activities SET name = ?, objectversion = objectversion + 1 WHERE processid = ? AND id = ?", newValue, procId, actId);
	}

	public String description(SharkTransaction t) throws BaseException {
		return WfEngine.str(row(t).get("description"));
	}

	public String description() throws BaseException {
		return Tx.read(this::description);
	}

	public String state(SharkTransaction t) throws BaseException {
		return WfEngine.stateName(WfEngine.lng(row(t).get("state")));
	}

	public String state() throws BaseException {
		return Tx.read(this::state);
	}

	public void change_state(SharkTransaction t, String newState) throws BaseException, InvalidState, TransitionNotAllowed {
		WfEngine.changeActivityState(t, procId, actId, newState);
	}

	public short priority() throws BaseException {
		return Tx.read(t -> (short) WfEngine.lng(row(t).get("priority")));
	}

	public UtcT last_state_time(SharkTransaction t) throws BaseException {
		return new UtcT(WfEngine.lng(row(t).get("laststatetime")));
	}

	public UtcT last_state_time() throws BaseException {
		return Tx.read(this::last_state_time);
	}

	public Map process_context(SharkTransaction t) throws BaseException {
		return new HashMap<>(WfEngine.activityContext(t, procId, actId));
	}

	public void set_process_context(SharkTransaction t, Map newValue) throws BaseException, InvalidData, UpdateNotAllowed {
		WfEngine.setActivityContext(t, procId, actId, newValue, false);
	}

	public void set_process_context(Map newValue) throws BaseException, InvalidData, UpdateNotAllowed {
		try {
			Tx.write(t -> {
				set_process_context(t, newValue);
				return null;
			});
		} catch (BaseException | InvalidData | UpdateNotAllowed e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException(e.getMessage(), e);
		}
	}

	public Map result(SharkTransaction t) throws BaseException, ResultNotAvailable {
		return process_context(t);
	}

	public void set_result(SharkTransaction t, Map result) throws BaseException, InvalidData {
		try {
			WfEngine.setActivityContext(t, procId, actId, result, true);
		} catch (UpdateNotAllowed e) {
			throw new InvalidData(e.getMessage());
		}
	}

	public void set_result(Map result) throws BaseException, InvalidData {
		try {
			Tx.write(t -> {
				set_result(t, result);
				return null;
			});
		} catch (BaseException | InvalidData e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException(e.getMessage(), e);
		}
	}

	public void complete(SharkTransaction t) throws BaseException, CannotComplete {
		WfEngine.completeActivity(t, procId, actId);
	}

	private void changeTo(String state) throws BaseException {
		try {
			Tx.write(t -> {
				change_state(t, state);
				return null;
			});
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException(e.getMessage(), e);
		}
	}

	public void abort(SharkTransaction t) throws BaseException {
		try {
			change_state(t, WfEngine.ABORTED);
		} catch (InvalidState | TransitionNotAllowed e) {
			throw new BaseException(e.getMessage(), e);
		}
	}

	public void abort() throws BaseException {
		changeTo(WfEngine.ABORTED);
	}

	public void suspend() throws BaseException {
		changeTo(WfEngine.SUSPENDED);
	}

	public void resume() throws BaseException {
		changeTo(WfEngine.OPEN_RUNNING);
	}

	public WfEventAudit[] get_sequence_history(int maxNumber) throws BaseException {
		return Tx.read(t -> {
			Map<String, Object> a = row(t);
			return WfEventAuditImpl.of(maxNumber, a.get("activated"), a.get("accepted"), a.get("laststatetime"));
		});
	}

	public WfProcessWrapper container(SharkTransaction t) throws BaseException {
		row(t);
		return new WfProcessWrapper(procId);
	}

	public WfProcess container() throws BaseException {
		return new WfProcessWrapper(procId);
	}

	private List<WfAssignment> assignments(SharkTransaction t) throws BaseException {
		List<WfAssignment> r = new ArrayList<>();
		for (String u : WfEngine.assignees(t, procId, actId)) {
			r.add(new WfAssignmentWrapper(procId, actId, u));
		}
		return r;
	}

	public WfAssignmentIterator get_iterator_assignment(SharkTransaction t) throws BaseException {
		return new WfAssignmentIteratorImpl(assignments(t));
	}

	public WfAssignment[] get_sequence_assignment(SharkTransaction t, int maxNumber) throws BaseException {
		List<WfAssignment> l = assignments(t);
		int n = maxNumber <= 0 ? l.size() : Math.min(maxNumber, l.size());
		return l.subList(0, n).toArray(new WfAssignment[0]);
	}

	/** The processes this activity started as subflows. */
	public WfProcess[] get_sequence_performer(SharkTransaction t, int maxNumber) throws BaseException {
		List<WfProcess> r = new ArrayList<>();
		for (Map<String, Object> p : WfEngine.query(t, "SELECT id FROM processes WHERE activityrequesterprocessid = ? AND activityrequesterid = ? ORDER BY created", procId, actId)) {
			r.add(new WfProcessWrapper(WfEngine.str(p.get("id"))));
		}
		int n = maxNumber <= 0 ? r.size() : Math.min(maxNumber, r.size());
		return r.subList(0, n).toArray(new WfProcess[0]);
	}

	public WfProcess[] get_sequence_performer(int maxNumber) throws BaseException {
		return Tx.read(t -> get_sequence_performer(t, maxNumber));
	}

	public String activity_definition_id(SharkTransaction t) throws BaseException {
		return WfEngine.str(row(t).get("activitydefinitionid"));
	}

	public String block_activity(SharkTransaction t) throws BaseException {
		return WfEngine.str(row(t).get("blockactivityid"));
	}

	public String getPerformerId(SharkTransaction t) throws BaseException {
		return WfEngine.str(row(t).get("performer"));
	}

	public String getProcessId() {
		return procId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WfActivityWrapper && ((WfActivityWrapper) o).procId.equals(procId) && ((WfActivityWrapper) o).actId.equals(actId);
	}

	@Override
	public int hashCode() {
		return actId.hashCode();
	}

	@Override
	public String toString() {
		return actId;
	}
}
