// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.DeadlineAdministration;
import org.enhydra.shark.api.common.DeadlineInfo;

/** The deadlines of activities (table deadlines). */
public class DeadlineAdministrationImpl implements DeadlineAdministration {

	public DeadlineInfo[] getDeadlineInfo(String procId, String actId) throws BaseException {
		return Tx.read(t -> getDeadlineInfo(t, procId, actId));
	}

	public DeadlineInfo[] getDeadlineInfo(SharkTransaction t, String procId, String actId) throws BaseException {
		List<Map<String, Object>> rows = WfEngine.deadlines(t, procId, actId);
		DeadlineInfo[] r = new DeadlineInfo[rows.size()];
		for (int i = 0; i < r.length; i++) {
			Map<String, Object> d = rows.get(i);
			DeadlineInfo di = new DeadlineInfo();
			di.procId = procId;
			di.actId = WfEngine.str(d.get("actid"));
			di.timeLimit = WfEngine.lng(d.get("timelimit"));
			di.exceptionName = WfEngine.str(d.get("exceptionname"));
			di.isExecuted = Boolean.TRUE.equals(d.get("isexecuted"));
			di.isSynchronous = Boolean.TRUE.equals(d.get("issynchronous"));
			r[i] = di;
		}
		return r;
	}
}
