// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.Arrays;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.xpdl.elements.Activity;

/** Reaches instances by id once connected as a user. */
public class ExecutionAdministrationImpl implements ExecutionAdministration {

	private String username;

	/**
	 * A session needs a user name. A password, when one is given, must be the configured default
	 * administrator's or match the user's stored digest; a session opened without a password is an
	 * internal one of the application (users sign in through Shark.validateUser).
	 */
	static void authenticate(String userId, String password) throws ConnectFailed {
		if (userId == null || userId.isEmpty()) {
			throw new ConnectFailed("No user name");
		}
		if (password == null || password.isEmpty()) {
			return;
		}
		java.util.Properties p = Shark.getInstance().getProperties();
		String admin = strip(p.getProperty("DEFAULT_ADMINISTRATOR_USERNAME"));
		String adminPwd = strip(p.getProperty("DEFAULT_ADMINISTRATOR_PASSWORD"));
		if (userId.equals(admin) && password.equals(adminPwd)) {
			return;
		}
		if (!Shark.getInstance().validateUser(userId, password)) {
			throw new ConnectFailed("Wrong user name or password for " + userId);
		}
	}

	private static String strip(String s) {
		return s == null ? null : s.replaceAll("[\"]", "");
	}

	public void connect(SharkTransaction t, String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed {
		authenticate(userId, password);
		this.username = userId;
	}

	public void disconnect(SharkTransaction t) throws BaseException, NotConnected {
		connected();
		username = null;
	}

	private String connected() throws NotConnected {
		if (username == null) {
			throw new NotConnected("Not connected");
		}
		return username;
	}

	public WfProcess getProcess(SharkTransaction t, String procId) throws BaseException, NotConnected {
		connected();
		return WfEngine.processExists(t, procId) ? new WfProcessWrapper(procId) : null;
	}

	public WfActivity getActivity(SharkTransaction t, String procId, String actId) throws BaseException, NotConnected {
		connected();
		return WfEngine.activityRowOrNull(t, procId, actId) == null ? null : new WfActivityWrapper(procId, actId);
	}

	public WfProcess getProcess(String procId) throws BaseException, NotConnected {
		connected();
		return Tx.read(t -> getProcess(t, procId));
	}

	public WfActivity getActivity(String procId, String actId) throws BaseException, NotConnected {
		connected();
		return Tx.read(t -> getActivity(t, procId, actId));
	}

	public WfAssignment getAssignment(SharkTransaction t, String procId, String actId, String username) throws BaseException, NotConnected {
		connected();
		return WfEngine.assignmentRow(t, procId, actId, username) == null ? null : new WfAssignmentWrapper(procId, actId, username);
	}

	public WfAssignment getAssignment(String procId, String actId, String username) throws BaseException, NotConnected {
		connected();
		return Tx.read(t -> getAssignment(t, procId, actId, username));
	}

	public WfResource getResource(SharkTransaction t, String username) throws BaseException, NotConnected {
		connected();
		return new WfResourceImpl(username);
	}

	/** Creates a new instance of an activity definition in a running process, for the given user; returns its id. */
	public String startActivityFrom(SharkTransaction t, String procId, String fromActId, String actDefId, String username, WfActivity[] predecessors)
			throws BaseException, NotConnected {
		connected();
		Activity def = WfEngine.activityDefinition(t, procId, actDefId);
		String actId = WfEngine.createActivity(t, procId, def, username);
		if (predecessors != null && predecessors.length > 0 && predecessors[0] instanceof WfActivityWrapper) {
			Map<String, Object> ctx = WfEngine.activityContext(t, procId, predecessors[0].key(t));
			Map<String, Object> a = WfEngine.activityRow(t, procId, actId);
			WfEngine.writeVariables(t, "activitydata", "activity", WfEngine.toDecimal(a.get("objectid")), ctx, false);
		}
		return actId;
	}

	/** Removes a closed process and everything of it from the engine tables. */
	public void deleteClosedProcess(String procId) throws BaseException, NotConnected {
		connected();
		try {
			Tx.write(t -> {
				Map<String, Object> p = WfEngine.processRow(t, procId);
				if (!WfEngine.stateName(WfEngine.lng(p.get("state"))).startsWith("closed")) {
					throw new BaseException("Process " + procId + " is not closed");
				}
				Object oid = WfEngine.toDecimal(p.get("objectid"));
				for (String sql : Arrays.asList(
						"DELETE FROM activitydata WHERE activity IN (SELECT objectid FROM activities WHERE process = ?)",
						"DELETE FROM deadlines WHERE process = ?",
						"DELETE FROM assignmentstable WHERE activity IN (SELECT objectid FROM activities WHERE process = ?)",
						"DELETE FROM activities WHERE process = ?",
						"DELETE FROM processdata WHERE process = ?",
						"DELETE FROM processes WHERE objectid = ?")) {
					WfEngine.update(t, sql, oid);
				}
				return null;
			});
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException(e.getMessage(), e);
		}
	}
}
