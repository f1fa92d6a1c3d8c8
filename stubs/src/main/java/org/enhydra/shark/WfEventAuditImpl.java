// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfEventAudit;

/** A recorded change of a process or activity: its time, newest first in histories. */
public class WfEventAuditImpl implements WfEventAudit {

	private final long time;

	WfEventAuditImpl(long time) {
		this.time = time;
	}

	/** The events that have a time (given oldest first), newest first, at most maxNumber (all when 0 or less). */
	static WfEventAudit[] of(int maxNumber, Object... times) {
		List<WfEventAudit> r = new ArrayList<>();
		for (int i = times.length - 1; i >= 0; i--) {
			long t = WfEngine.lng(times[i]);
			if (t > 0) {
				r.add(new WfEventAuditImpl(t));
			}
		}
		int n = maxNumber <= 0 ? r.size() : Math.min(maxNumber, r.size());
		return r.subList(0, n).toArray(new WfEventAudit[0]);
	}

	public UtcT time_stamp() throws BaseException {
		return new UtcT(time);
	}
}
