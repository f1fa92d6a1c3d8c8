// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.instancepersistence.PersistenceException;
import org.enhydra.shark.api.internal.instancepersistence.PersistentManagerInterface;
import org.enhydra.shark.api.internal.instancepersistence.ProcessPersistenceInterface;

/** Reads stored process instances. */
public class PersistentManagerImpl implements PersistentManagerInterface {

	/** Running processes that have an activity with a deadline not run yet. */
	public List getAllRunningProcessesWithDeadlines(SharkTransaction t) throws PersistenceException {
		try {
			List<ProcessPersistenceInterface> r = new ArrayList<>();
			for (Map<String, Object> row : WfEngine.query(t, "SELECT DISTINCT p.id FROM processes p JOIN deadlines d ON d.process = p.objectid WHERE p.state = ? AND d.isexecuted = false",
					WfEngine.processStateNo(WfEngine.OPEN_RUNNING))) {
				String id = WfEngine.str(row.get("id"));
				r.add(new ProcessPersistenceInterface() {
					public String getId() {
						return id;
					}

					public String getState() {
						return WfEngine.OPEN_RUNNING;
					}
				});
			}
			return r;
		} catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
