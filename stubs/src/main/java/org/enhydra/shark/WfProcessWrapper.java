// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.AlreadyRunning;
import org.enhydra.shark.api.client.wfmodel.CannotStart;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.InvalidState;
import org.enhydra.shark.api.client.wfmodel.ResultNotAvailable;
import org.enhydra.shark.api.client.wfmodel.TransitionNotAllowed;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfEventAudit;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;
import org.enhydra.shark.api.client.wfmodel.WfRequester;
import org.enhydra.shark.api.internal.working.WfProcessInternal;

/** A process instance, reached by its id; its state is read from and written to the engine tables. */
public class WfProcessWrapper implements WfProcess, WfProcessInternal {

	private final String procId;

	public WfProcessWrapper(String procId) {
		this.procId = procId;
	}

	public String key(SharkTransaction t) throws BaseException {
		return procId;
	}

	public String key() throws BaseException {
		return procId;
	}

	public String name(SharkTransaction t) throws BaseException {
		return WfEngine.str(WfEngine.processRow(t, procId).get("name"));
	}

	public String name() throws BaseException {
		return Tx.read(this::name);
	}

	public void set_name(SharkTransaction t, String newValue) throws BaseException {
		WfEngine.processRow(t, procId);
		WfEngine.update(t, "UPDATE processes SET name = ?, objectversion = objectversion + 1 WHERE id = ?", newValue, procId);
	}

	public String description(SharkTransaction t) throws BaseException {
		return WfEngine.str(WfEngine.processRow(t, procId).get("description"));
	}

	public String description() throws BaseException {
		return Tx.read(this::description);
	}

	public String state(SharkTransaction t) throws BaseException {
		return WfEngine.processState(t, procId);
	}

	public String state() throws BaseException {
		return Tx.read(this::state);
	}

	public void change_state(SharkTransaction t, String newState) throws BaseException, InvalidState, TransitionNotAllowed {
		WfEngine.changeProcessState(t, procId, newState);
	}

	public short priority() throws BaseException {
		return Tx.read(t -> (short) WfEngine.lng(WfEngine.processRow(t, procId).get("priority")));
	}

	public UtcT last_state_time(SharkTransaction t) throws BaseException {
		return new UtcT(WfEngine.lng(WfEngine.processRow(t, procId).get("laststatetime")));
	}

	public UtcT last_state_time() throws BaseException {
		return Tx.read(this::last_state_time);
	}

	public Map process_context(SharkTransaction t) throws BaseException {
		return new HashMap<>(WfEngine.processContext(t, procId));
	}

	public void set_process_context(SharkTransaction t, Map newValue) throws BaseException, InvalidData, UpdateNotAllowed {
		WfEngine.setProcessContext(t, procId, newValue);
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
			Map<String, Object> p = WfEngine.processRow(t, procId);
			// This stub builds the history only from the process row's created, started and
			// last-state times, so it gives at most three events that carry nothing but a time
			// stamp, while Shark returns the audit events it has stored for the process.
			return WfEventAuditImpl.of(maxNumber, p.get("created"), p.get("started"), p.get("laststatetime"));
		});
	}

	public WfProcessMgr manager(SharkTransaction t) throws BaseException {
		Map<String, Object> p = WfEngine.processRow(t, procId);
		return new WfProcessMgrImpl(WfEngine.str(p.get("pkgid")), WfEngine.str(p.get("pkgver")), WfEngine.str(p.get("pdefid")));
	}

	/** The activity that started this process as a subflow, else the user who created it. */
	public WfRequester requester(SharkTransaction t) throws BaseException {
		Map<String, Object> p = WfEngine.processRow(t, procId);
		if (p.get("activityrequesterid") != null && p.get("activityrequesterprocessid") != null) {
			return new WfActivityWrapper(WfEngine.str(p.get("activityrequesterprocessid")), WfEngine.str(p.get("activityrequesterid")));
		}
		return p.get("resourcerequesterid") == null ? null : new ResourceRequester(WfEngine.str(p.get("resourcerequesterid")));
	}

	public void start(SharkTransaction t) throws BaseException, CannotStart, AlreadyRunning {
		WfEngine.startProcess(t, procId);
	}

	private List<WfActivity> activities(SharkTransaction t, String state) throws BaseException {
		List<WfActivity> r = new ArrayList<>();
		String sql = state == null ? "SELECT id FROM activities WHERE processid = ? ORDER BY activated, objectid"
				: "SELECT id FROM activities WHERE processid = ? AND state = ? ORDER BY activated, objectid";
		List<Map<String, Object>> rows = state == null ? WfEngine.query(t, sql, procId) : WfEngine.query(t, sql, procId, WfEngine.activityStateNo(state));
		for (Map<String, Object> row : rows) {
			r.add(new WfActivityWrapper(procId, WfEngine.str(row.get("id"))));
		}
		return r;
	}

	public WfActivityIterator get_iterator_step(SharkTransaction t) throws BaseException {
		WfEngine.processRow(t, procId);
		return new WfActivityIteratorImpl(activities(t, null));
	}

	public WfActivity[] get_sequence_step(SharkTransaction t, int maxNumber) throws BaseException {
		return WfActivityIteratorImpl.first(activities(t, null), maxNumber);
	}

	public WfActivityIterator get_activities_in_state(SharkTransaction t, String state) throws BaseException, InvalidState {
		if (!WfEngine.isState(state)) {
			throw new InvalidState("Unknown state " + state);
		}
		return new WfActivityIteratorImpl(activities(t, state));
	}

	public String package_id(SharkTransaction t) throws BaseException {
		return WfEngine.str(WfEngine.processRow(t, procId).get("pkgid"));
	}

	public String manager_version(SharkTransaction t) throws BaseException {
		return WfEngine.str(WfEngine.processRow(t, procId).get("pkgver"));
	}

	public String process_definition_id(SharkTransaction t) throws BaseException {
		return WfEngine.str(WfEngine.processRow(t, procId).get("pdefid"));
	}

	public void checkDeadlines(SharkTransaction t) throws BaseException {
		WfEngine.checkDeadlines(t, procId);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WfProcessWrapper && ((WfProcessWrapper) o).procId.equals(procId);
	}

	@Override
	public int hashCode() {
		return procId.hashCode();
	}

	@Override
	public String toString() {
		return procId;
	}

	/** A user who asked for a process. */
	public static class ResourceRequester implements WfRequester {
		private final String username;

		public ResourceRequester(String username) {
			this.username = username;
		}

		public String getUsername() {
			return username;
		}
	}
}
