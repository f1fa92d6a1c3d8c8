// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lutris.appserver.server.sql.ObjectId;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.AlreadyRunning;
import org.enhydra.shark.api.client.wfmodel.CannotAcceptSuspended;
import org.enhydra.shark.api.client.wfmodel.CannotComplete;
import org.enhydra.shark.api.client.wfmodel.CannotStart;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.InvalidState;
import org.enhydra.shark.api.client.wfmodel.TransitionNotAllowed;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.NotEnabled;
import org.enhydra.shark.instancepersistence.data.ActivityDO;
import org.enhydra.shark.instancepersistence.data.ProcessDO;
import org.enhydra.shark.transaction.SharkDODSTransaction;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Deadline;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.Transition;
import org.enhydra.shark.xpdl.elements.TransitionRestriction;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * The running engine: process and activity instances, their variables, assignments and deadlines,
 * kept in the engine tables (processes, activities, assignmentstable, processdata, activitydata,
 * deadlines, processdefinitions, resourcestable) and changed through the connection of the given
 * transaction, so they stand or fall with its commit.
 */
final class WfEngine {

	static final String OPEN_RUNNING = "open.running";
	static final String NOT_STARTED = "open.not_running.not_started";
	static final String SUSPENDED = "open.not_running.suspended";
	static final String COMPLETED = "closed.completed";
	static final String TERMINATED = "closed.terminated";
	static final String ABORTED = "closed.aborted";

	private static final String[] STATES = { OPEN_RUNNING, NOT_STARTED, SUSPENDED, COMPLETED, TERMINATED, ABORTED };

	/** Variable kinds in the variabletype column of processdata and activitydata. */
	private static final int T_BOOL = 0;
	private static final int T_LONG = 1;
	private static final int T_STRING = 2;
	private static final int T_DOUBLE = 3;
	private static final int T_DATE = 4;
	private static final int T_NULL = 5;
	private static final int T_LONGSTRING = 6;
	private static final int T_OBJECT = 7;

	private WfEngine() {
	}

	// ------------------------------------------------------------------ plumbing

	static Connection conn(SharkTransaction t) throws BaseException {
		if (t instanceof SharkDODSTransaction) {
			SharkDODSTransaction dt = (SharkDODSTransaction) t;
			if (dt.isReleased()) {
				throw new BaseException("The transaction was already released");
			}
			return dt.getDODSTransaction().getDBConnection().getConnection();
		}
		throw new BaseException("Not an engine transaction: " + (t == null ? "null" : t.getClass().getName()));
	}

	static boolean isState(String s) {
		for (String st : STATES) {
			if (st.equals(s)) {
				return true;
			}
		}
		return false;
	}

	static long processStateNo(String state) {
		switch (state) {
			case OPEN_RUNNING: return 1000000L;
			case NOT_STARTED: return 1000002L;
			case SUSPENDED: return 1000004L;
			case COMPLETED: return 1000006L;
			case TERMINATED: return 1000008L;
			default: return 1000010L;
		}
	}

	static long activityStateNo(String state) {
		return processStateNo(state) + 1;
	}

	static String stateName(long no) {
		long base = no % 2 == 0 ? no : no - 1;
		for (String st : STATES) {
			if (processStateNo(st) == base) {
				return st;
			}
		}
		return null;
	}

	static ObjectId newOid() throws BaseException {
		try {
			return DODS.getDatabaseManager().allocateObjectId();
		} catch (Exception e) {
			throw new BaseException("Cannot allocate object id", e);
		}
	}

	/** Runs an update with the given parameters. */
	static int update(SharkTransaction t, String sql, Object... params) throws BaseException {
		try (PreparedStatement ps = conn(t).prepareStatement(sql)) {
			bind(ps, params);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new BaseException(e.getMessage(), e);
		}
	}

	/** The rows of a query, each as column label (lower case) to value. */
	static List<Map<String, Object>> query(SharkTransaction t, String sql, Object... params) throws BaseException {
		try (PreparedStatement ps = conn(t).prepareStatement(sql)) {
			bind(ps, params);
			List<Map<String, Object>> rows = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int i = 1; i <= n; i++) {
						row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
					}
					rows.add(row);
				}
			}
			return rows;
		} catch (SQLException e) {
			throw new BaseException(e.getMessage(), e);
		}
	}

	static Map<String, Object> one(SharkTransaction t, String sql, Object... params) throws BaseException {
		List<Map<String, Object>> rows = query(t, sql, params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static void bind(PreparedStatement ps, Object... params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			if (p instanceof ObjectId) {
				ps.setBigDecimal(i + 1, ((ObjectId) p).toBigDecimal());
			} else if (p instanceof Date && !(p instanceof Timestamp)) {
				ps.setTimestamp(i + 1, new Timestamp(((Date) p).getTime()));
			} else if (p instanceof NullOf) {
				ps.setNull(i + 1, ((NullOf) p).sqlType);
			} else {
				ps.setObject(i + 1, p);
			}
		}
	}

	/** A typed SQL null parameter. */
	static final class NullOf {
		final int sqlType;

		NullOf(int sqlType) {
			this.sqlType = sqlType;
		}
	}

	static long lng(Object o) {
		return o == null ? 0L : ((Number) o).longValue();
	}

	static String str(Object o) {
		return o == null ? null : o.toString();
	}

	/**
	 * Locks the process for the transaction (when a lock master is configured) before it is changed. The lock
	 * master returns false when it had to wait for another transaction and holds the lock now (on a timeout it
	 * throws): what this transaction read of the process before the wait is read again.
	 */
	static void lock(SharkTransaction t, String procId) throws BaseException {
		org.enhydra.shark.api.internal.processlocking.LockMaster lm = SharkEngineManager.getInstance().getLockMaster();
		if (lm == null) {
			return;
		}
		try {
			if (!lm.lock(t, procId, null) && t instanceof SharkDODSTransaction) {
				processRow(t, procId);
				for (Iterator<?> it = ((SharkDODSTransaction) t).iterator4type(ActivityDO.class.toString()); it.hasNext();) {
					ActivityDO a = (ActivityDO) it.next();
					if (procId.equals(a.getProcessId())) {
						activityRowOrNull(t, procId, a.getId());
					}
				}
			}
		} catch (BaseException e) {
			throw e;
		} catch (org.enhydra.shark.api.RootException | com.lutris.dods.builder.generator.query.DataObjectException e) {
			throw new BaseException("Cannot lock process " + procId + ": " + e.getMessage(), e);
		}
	}

	// ------------------------------------------------------------------ definitions

	static String mgrName(String pkgId, String version, String pDefId) {
		return pkgId + "#" + version + "#" + pDefId;
	}

	/** A loaded package (the newest version when version is null); stored versions not loaded yet are loaded first. */
	static Package packageOf(String pkgId, String version) throws BaseException {
		Package p = loadedPackage(pkgId, version);
		if (p == null) {
			SharkEngineManager.getInstance().synchronizeXPDLCache();
			p = loadedPackage(pkgId, version);
		}
		if (p == null) {
			throw new BaseException("Package " + pkgId + (version == null ? "" : " version " + version) + " is not loaded");
		}
		return p;
	}

	private static Package loadedPackage(String pkgId, String version) {
		return version == null ? SharkEngineManager.getInstance().getXMLInterface().getPackageById(pkgId)
				: SharkEngineManager.getInstance().getXMLInterface().getPackageByIdAndVersion(pkgId, version);
	}

	static WorkflowProcess processDefinition(String pkgId, String version, String pDefId) throws BaseException {
		WorkflowProcess wp = packageOf(pkgId, version).getWorkflowProcess(pDefId);
		if (wp == null) {
			throw new BaseException("No process definition " + pDefId + " in package " + pkgId + " version " + version);
		}
		return wp;
	}

	/** The processdefinitions row of the definition, made when missing. */
	static ObjectId processDefinitionOid(SharkTransaction t, String pkgId, String version, String pDefId) throws BaseException {
		String name = mgrName(pkgId, version, pDefId);
		Map<String, Object> row = one(t, "SELECT objectid FROM processdefinitions WHERE name = ?", name);
		if (row == null) {
			insertMissing(t, "INSERT INTO processdefinitions (objectid, objectversion, name, packageid, processdefinitionid, processdefinitioncreated, processdefinitionversion, state) VALUES (?, 0, ?, ?, ?, ?, ?, 0)",
					newOid(), name, pkgId, pDefId, System.currentTimeMillis(), version);
			row = one(t, "SELECT objectid FROM processdefinitions WHERE name = ?", name);
		}
		return new ObjectId((BigDecimal) toDecimal(row.get("objectid")));
	}

	/**
	 * Inserts a row made when missing. Where another transaction makes the same row at once, the insert waits for it
	 * and then fails on the unique key: it is undone alone (savepoint) and the caller reads the other row.
	 */
	private static void insertMissing(SharkTransaction t, String sql, Object... params) throws BaseException {
		Connection c = conn(t);
		try {
			Savepoint before = c.setSavepoint();
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				bind(ps, params);
				ps.executeUpdate();
			} catch (SQLException e) {
				if (!"23505".equals(e.getSQLState())) {
					throw e;
				}
				c.rollback(before);
			}
		} catch (SQLException e) {
			throw new BaseException(e.getMessage(), e);
		}
	}

	static Object toDecimal(Object o) {
		if (o instanceof BigDecimal) {
			return o;
		}
		return o == null ? null : new BigDecimal(o.toString());
	}

	// ------------------------------------------------------------------ processes

	static Map<String, Object> processRow(SharkTransaction t, String procId) throws BaseException {
		Map<String, Object> row = one(t, "SELECT p.*, d.packageid AS pkgid, d.processdefinitionversion AS pkgver, d.processdefinitionid AS pdefid, d.name AS mgrname "
				+ "FROM processes p JOIN processdefinitions d ON d.objectid = p.processdefinition WHERE p.id = ?", procId);
		if (row == null) {
			throw new BaseException("No process " + procId);
		}
		if (t instanceof SharkDODSTransaction) {
			((SharkDODSTransaction) t).store(new ProcessDO(new ObjectId((BigDecimal) toDecimal(row.get("objectid"))), (int) lng(row.get("objectversion")), procId));
		}
		return row;
	}

	static boolean processExists(SharkTransaction t, String procId) throws BaseException {
		return one(t, "SELECT objectid FROM processes WHERE id = ?", procId) != null;
	}

	static String processState(SharkTransaction t, String procId) throws BaseException {
		return stateName(lng(processRow(t, procId).get("state")));
	}

	/** Makes a not started process of the newest loaded version of the package; returns its id. */
	static String createProcess(SharkTransaction t, String pkgId, String pDefId, String requester, String reqActId, String reqActProcId) throws BaseException, NotEnabled {
		Package pkg = packageOf(pkgId, null);
		String version = pkg.getInternalVersion();
		WorkflowProcess wp = pkg.getWorkflowProcess(pDefId);
		if (wp == null) {
			throw new BaseException("No process definition " + pDefId + " in package " + pkgId);
		}
		ObjectId defOid = processDefinitionOid(t, pkgId, version, pDefId);
		Map<String, Object> def = one(t, "SELECT state FROM processdefinitions WHERE objectid = ?", defOid);
		if (def != null && lng(def.get("state")) != 0) {
			throw new NotEnabled("Process definition " + pDefId + " is disabled");
		}
		ObjectId oid = newOid();
		String procId = oid + "_" + pkgId + "_" + pDefId;
		long now = System.currentTimeMillis();
		String name = wp.getName().isEmpty() ? pDefId : wp.getName();
		update(t, "INSERT INTO processes (objectid, objectversion, id, processdefinition, pdefname, activityrequesterid, activityrequesterprocessid, resourcerequesterid, state, priority, name, created, started, laststatetime, limittime, description) "
				+ "VALUES (?, 0, ?, ?, ?, ?, ?, ?, ?, 3, ?, ?, 0, ?, 0, ?)",
				oid, procId, defOid, mgrName(pkgId, version, pDefId), reqActId, reqActProcId, requester, processStateNo(NOT_STARTED), name, now, now,
				wp.getProcessHeader().getDescription());
		Map<String, Object> vars = new LinkedHashMap<>();
		for (Object o : wp.getAllVariables().values()) {
			XMLCollectionElement v = (XMLCollectionElement) o;
			vars.put(v.getId(), initialValue(v));
		}
		writeVariables(t, "processdata", "process", oid, vars, false);
		processRow(t, procId);
		return procId;
	}

	/**
	 * Initial values are read only as literals. Quotes around the text are dropped. INTEGER and
	 * FLOAT are parsed as numbers, with empty giving 0. DATETIME is read as milliseconds. An array
	 * keeps the raw text. A number that fails to parse stays text: INTEGER '12a' gives the string
	 * 12a. Shark instead evaluates an initial value as an expression with its script evaluator.
	 */
	private static Object initialValue(XMLCollectionElement v) {
		String type;
		String init = "";
		boolean array;
		if (v instanceof DataField) {
			type = ((DataField) v).getDataType().getDataTypes().getBasicType().getType();
			init = ((DataField) v).getInitialValue().trim();
			array = ((DataField) v).getIsArray();
		} else {
			type = ((FormalParameter) v).getDataType().getDataTypes().getBasicType().getType();
			array = false;
		}
		if (init.length() >= 2 && (init.startsWith("\"") && init.endsWith("\"") || init.startsWith("'") && init.endsWith("'"))) {
			init = init.substring(1, init.length() - 1);
		}
		if (array) {
			return init;
		}
		try {
			switch (type) {
				case "INTEGER":
					return init.isEmpty() ? Long.valueOf(0) : Long.valueOf(init);
				case "FLOAT":
					return init.isEmpty() ? Double.valueOf(0) : Double.valueOf(init);
				case "BOOLEAN":
					return Boolean.valueOf(init);
				case "DATETIME":
					return init.isEmpty() ? null : new Date(Long.parseLong(init));
				case "STRING":
					return init;
				default:
					return init.isEmpty() ? null : init;
			}
		} catch (NumberFormatException e) {
			return init;
		}
	}

	/** Starts a not started process: runs its starting activities. */
	static void startProcess(SharkTransaction t, String procId) throws BaseException, CannotStart, AlreadyRunning {
		lock(t, procId);
		Map<String, Object> p = processRow(t, procId);
		String state = stateName(lng(p.get("state")));
		if (OPEN_RUNNING.equals(state) || SUSPENDED.equals(state)) {
			throw new AlreadyRunning("Process " + procId + " is already running");
		}
		if (!NOT_STARTED.equals(state)) {
			throw new CannotStart("Process " + procId + " is " + state);
		}
		long now = System.currentTimeMillis();
		update(t, "UPDATE processes SET state = ?, started = ?, laststatetime = ?, objectversion = objectversion + 1 WHERE id = ?",
				processStateNo(OPEN_RUNNING), now, now, procId);
		WorkflowProcess wp = processDefinition(str(p.get("pkgid")), str(p.get("pkgver")), str(p.get("pdefid")));
		List<Activity> starting = wp.getStartingActivities();
		if (starting.isEmpty()) {
			closeProcess(t, procId, COMPLETED);
			return;
		}
		for (Activity a : starting) {
			createActivity(t, procId, a, null);
		}
		checkProcessEnd(t, procId);
	}

	/** Closes a process in the given closed state, and its open activities with it. */
	static void closeProcess(SharkTransaction t, String procId, String closedState) throws BaseException {
		long now = System.currentTimeMillis();
		String actState = COMPLETED.equals(closedState) ? TERMINATED : closedState;
		for (Map<String, Object> a : query(t, "SELECT id FROM activities WHERE processid = ? AND state IN (?, ?, ?)", procId,
				activityStateNo(OPEN_RUNNING), activityStateNo(NOT_STARTED), activityStateNo(SUSPENDED))) {
			setActivityState(t, procId, str(a.get("id")), actState);
		}
		update(t, "UPDATE processes SET state = ?, laststatetime = ?, objectversion = objectversion + 1 WHERE id = ?", processStateNo(closedState), now, procId);
		Map<String, Object> p = processRow(t, procId);
		String reqAct = str(p.get("activityrequesterid"));
		String reqProc = str(p.get("activityrequesterprocessid"));
		if (COMPLETED.equals(closedState) && reqAct != null && reqProc != null && processExists(t, reqProc)) {
			Map<String, Object> a = activityRowOrNull(t, reqProc, reqAct);
			if (a != null && stateName(lng(a.get("state"))).startsWith("open")) {
				finishActivity(t, reqProc, reqAct);
			}
		}
	}

	static void changeProcessState(SharkTransaction t, String procId, String newState) throws BaseException, InvalidState, TransitionNotAllowed {
		lock(t, procId);
		if (!isState(newState)) {
			throw new InvalidState("Unknown state " + newState);
		}
		String state = processState(t, procId);
		if (state.equals(newState)) {
			return;
		}
		if (state.startsWith("closed")) {
			throw new TransitionNotAllowed("Process " + procId + " is " + state);
		}
		switch (newState) {
			case OPEN_RUNNING:
				if (NOT_STARTED.equals(state)) {
					try {
						startProcess(t, procId);
					} catch (CannotStart | AlreadyRunning e) {
						throw new TransitionNotAllowed(e.getMessage());
					}
				} else {
					setProcessState(t, procId, OPEN_RUNNING);
				}
				break;
			case SUSPENDED:
				if (!OPEN_RUNNING.equals(state)) {
					throw new TransitionNotAllowed("Process " + procId + " is " + state);
				}
				setProcessState(t, procId, SUSPENDED);
				break;
			case TERMINATED:
			case ABORTED:
				closeProcess(t, procId, newState);
				break;
			default:
				throw new TransitionNotAllowed("Process " + procId + " cannot go from " + state + " to " + newState);
		}
	}

	private static void setProcessState(SharkTransaction t, String procId, String state) throws BaseException {
		update(t, "UPDATE processes SET state = ?, laststatetime = ?, objectversion = objectversion + 1 WHERE id = ?", processStateNo(state), System.currentTimeMillis(), procId);
	}

	/** Closes the process as completed once it has no open activity left. */
	static void checkProcessEnd(SharkTransaction t, String procId) throws BaseException {
		if (!OPEN_RUNNING.equals(processState(t, procId))) {
			return;
		}
		Map<String, Object> open = one(t, "SELECT count(*) AS n FROM activities WHERE processid = ? AND state IN (?, ?, ?)", procId,
				activityStateNo(OPEN_RUNNING), activityStateNo(NOT_STARTED), activityStateNo(SUSPENDED));
		if (lng(open.get("n")) == 0) {
			closeProcess(t, procId, COMPLETED);
		}
	}

	// ------------------------------------------------------------------ activities

	static Map<String, Object> activityRowOrNull(SharkTransaction t, String procId, String actId) throws BaseException {
		Map<String, Object> row = one(t, "SELECT * FROM activities WHERE processid = ? AND id = ?", procId, actId);
		if (row != null && t instanceof SharkDODSTransaction) {
			((SharkDODSTransaction) t).store(new ActivityDO(new ObjectId((BigDecimal) toDecimal(row.get("objectid"))), (int) lng(row.get("objectversion")), actId, procId));
		}
		return row;
	}

	static Map<String, Object> activityRow(SharkTransaction t, String procId, String actId) throws BaseException {
		Map<String, Object> row = activityRowOrNull(t, procId, actId);
		if (row == null) {
			throw new BaseException("No activity " + actId + " in process " + procId);
		}
		return row;
	}

	static Activity activityDefinition(SharkTransaction t, String procId, String actDefId) throws BaseException {
		Map<String, Object> p = processRow(t, procId);
		Activity a = processDefinition(str(p.get("pkgid")), str(p.get("pkgver")), str(p.get("pdefid"))).getActivity(actDefId);
		if (a == null) {
			throw new BaseException("No activity definition " + actDefId + " in process " + procId);
		}
		return a;
	}

	/** Creates an activity instance of the definition; runs it at once unless it waits for a user. Returns its id. */
	static String createActivity(SharkTransaction t, String procId, Activity def, String forUser) throws BaseException {
		Map<String, Object> p = processRow(t, procId);
		ObjectId oid = newOid();
		String actId = oid + "_" + procId + "_" + def.getId();
		long now = System.currentTimeMillis();
		String name = def.getName().isEmpty() ? def.getId() : def.getName();
		update(t, "INSERT INTO activities (objectid, objectversion, id, activitydefinitionid, process, pdefname, processid, state, performer, isperformerasynchronous, priority, name, activated, accepted, laststatetime, limittime, description) "
				+ "VALUES (?, 0, ?, ?, ?, ?, ?, ?, NULL, false, 3, ?, ?, 0, ?, 0, ?)",
				oid, actId, def.getId(), toDecimal(p.get("objectid")), p.get("mgrname"), procId, activityStateNo(NOT_STARTED), name, now, now,
				def.getDescription());
		writeVariables(t, "activitydata", "activity", oid, processContext(t, procId), false);
		createDeadlines(t, procId, oid, def, now);
		int type = def.getActivityType();
		if (type == Activity.NO) {
			List<String> users = forUser != null ? java.util.Collections.singletonList(forUser) : performers(t, procId, def);
			for (String u : users) {
				createAssignment(t, procId, actId, u);
			}
		} else {
			runAutomatic(t, procId, actId, def);
		}
		return actId;
	}

	private static void runAutomatic(SharkTransaction t, String procId, String actId, Activity def) throws BaseException {
		setActivityState(t, procId, actId, OPEN_RUNNING);
		int type = def.getActivityType();
		if (type == Activity.TOOL) {
			try {
				SharkEngineManager.getInstance().getToolAgentManager().executeActivity(t, new WfActivityWrapper(procId, actId));
			} catch (org.enhydra.shark.api.internal.toolagent.ToolAgentGeneralException e) {
				throw new BaseException("Tool activity " + actId + " failed: " + e.getMessage(), e);
			}
		} else if (type == Activity.SUBFLOW) {
			String subId = def.getActivityTypes().getImplementation().getImplementationTypes().getSubFlow().getId();
			Map<String, Object> p = processRow(t, procId);
			String sub;
			try {
				// The subflow process gets only the initial values of its own variables. The
				// actual parameters of the XPDL subflow are neither passed in here nor copied back
				// when it closes, whereas Shark passes them in and returns the OUT ones to the
				// calling process.
				sub = createProcess(t, str(p.get("pkgid")), subId, str(p.get("resourcerequesterid")), actId, procId);
				// the activity's performer is the process it started, as in the engine's own table
				update(t, "UPDATE activities SET performer = ? WHERE processid = ? AND id = ?", sub, procId, actId);
				startProcess(t, sub);
			} catch (NotEnabled | CannotStart | AlreadyRunning e) {
				throw new BaseException(e.getMessage(), e);
			}
			if ("ASYNCHR".equals(def.getActivityTypes().getImplementation().getImplementationTypes().getSubFlow().getExecution())
					|| !OPEN_RUNNING.equals(processState(t, sub))) {
				finishActivityIfOpen(t, procId, actId);
			}
			return;
		}
		// Every activity type other than NO, TOOL and SUBFLOW is completed as soon as it runs, a
		// route or block activity among them. Shark instead starts the activity set of a block
		// activity and completes the block only when that set is done.
		finishActivityIfOpen(t, procId, actId);
	}

	private static void finishActivityIfOpen(SharkTransaction t, String procId, String actId) throws BaseException {
		if (OPEN_RUNNING.equals(stateName(lng(activityRow(t, procId, actId).get("state"))))) {
			finishActivity(t, procId, actId);
		}
	}

	static void setActivityState(SharkTransaction t, String procId, String actId, String state) throws BaseException {
		update(t, "UPDATE activities SET state = ?, laststatetime = ?, objectversion = objectversion + 1 WHERE processid = ? AND id = ?",
				activityStateNo(state), System.currentTimeMillis(), procId, actId);
		if (state.startsWith("closed")) {
			update(t, "DELETE FROM assignmentstable WHERE activityprocessid = ? AND activityid = ?", procId, actId);
		}
	}

	/** Completes a running activity: its variables go to the process, and the process moves on. */
	static void completeActivity(SharkTransaction t, String procId, String actId) throws BaseException, CannotComplete {
		lock(t, procId);
		String state = stateName(lng(activityRow(t, procId, actId).get("state")));
		if (!OPEN_RUNNING.equals(state)) {
			throw new CannotComplete("Activity " + actId + " is " + state + ", not running");
		}
		if (!OPEN_RUNNING.equals(processState(t, procId))) {
			throw new CannotComplete("Process " + procId + " is not running");
		}
		finishActivity(t, procId, actId);
	}

	static void finishActivity(SharkTransaction t, String procId, String actId) throws BaseException {
		Map<String, Object> a = activityRow(t, procId, actId);
		Map<String, Object> ctx = readVariables(t, "activitydata", "activity", toDecimal(a.get("objectid")));
		Map<String, Object> pctx = processContext(t, procId);
		Map<String, Object> changed = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : ctx.entrySet()) {
			if (pctx.containsKey(e.getKey())) {
				changed.put(e.getKey(), e.getValue());
			}
		}
		writeVariables(t, "processdata", "process", toDecimal(processRow(t, procId).get("objectid")), changed, false);
		setActivityState(t, procId, actId, COMPLETED);
		Activity def = activityDefinition(t, procId, str(a.get("activitydefinitionid")));
		followTransitions(t, procId, def, null);
		checkProcessEnd(t, procId);
	}

	/** Creates the activities the outgoing transitions of a finished activity lead to. */
	private static void followTransitions(SharkTransaction t, String procId, Activity from, String exceptionName) throws BaseException {
		if (!OPEN_RUNNING.equals(processState(t, procId))) {
			return;
		}
		List<Transition> outs = exceptionName != null ? from.getExceptionalOutgoingTransitions() : from.getNonExceptionalOutgoingTransitions();
		boolean andSplit = "AND".equals(split(from));
		Map<String, Object> ctx = processContext(t, procId);
		List<Transition> chosen = new ArrayList<>();
		Transition otherwise = null;
		for (Transition tr : outs) {
			String type = tr.getCondition().getType();
			if (exceptionName != null) {
				if ("DEFAULTEXCEPTION".equals(type) || exceptionName.equals(tr.getCondition().toValue())) {
					chosen.add(tr);
				}
			} else if ("OTHERWISE".equals(type)) {
				otherwise = tr;
			} else if (Conditions.holds(tr.getCondition().toValue(), ctx)) {
				chosen.add(tr);
				if (!andSplit) {
					break;
				}
			}
		}
		if (chosen.isEmpty() && otherwise != null) {
			chosen.add(otherwise);
		}
		for (Transition tr : chosen) {
			Activity to = tr.getToActivity();
			if (to == null) {
				continue;
			}
			if ("AND".equals(join(to)) && !joinReady(t, procId, to)) {
				continue;
			}
			createActivity(t, procId, to, null);
		}
	}

	private static String split(Activity a) {
		return a.getTransitionRestrictions().size() == 0 ? "" : ((TransitionRestriction) a.getTransitionRestrictions().get(0)).getSplit().getType();
	}

	private static String join(Activity a) {
		return a.getTransitionRestrictions().size() == 0 ? "" : ((TransitionRestriction) a.getTransitionRestrictions().get(0)).getJoin().getType();
	}

	/** An AND join goes on once every activity leading into it has a completed instance and none is open. */
	private static boolean joinReady(SharkTransaction t, String procId, Activity to) throws BaseException {
		Set<String> froms = new LinkedHashSet<>();
		for (Transition tr : to.getIncomingTransitions()) {
			froms.add(tr.getFrom());
		}
		for (String f : froms) {
			Map<String, Object> r = one(t, "SELECT count(*) AS done FROM activities WHERE processid = ? AND activitydefinitionid = ? AND state = ?",
					procId, f, activityStateNo(COMPLETED));
			Map<String, Object> o = one(t, "SELECT count(*) AS open FROM activities WHERE processid = ? AND activitydefinitionid = ? AND state IN (?, ?, ?)",
					procId, f, activityStateNo(OPEN_RUNNING), activityStateNo(NOT_STARTED), activityStateNo(SUSPENDED));
			if (lng(r.get("done")) == 0 || lng(o.get("open")) > 0) {
				return false;
			}
		}
		Map<String, Object> already = one(t, "SELECT count(*) AS n FROM activities WHERE processid = ? AND activitydefinitionid = ? AND state IN (?, ?, ?)",
				procId, to.getId(), activityStateNo(OPEN_RUNNING), activityStateNo(NOT_STARTED), activityStateNo(SUSPENDED));
		return lng(already.get("n")) == 0;
	}

	static void changeActivityState(SharkTransaction t, String procId, String actId, String newState) throws BaseException, InvalidState, TransitionNotAllowed {
		lock(t, procId);
		if (!isState(newState)) {
			throw new InvalidState("Unknown state " + newState);
		}
		String state = stateName(lng(activityRow(t, procId, actId).get("state")));
		if (state.equals(newState)) {
			return;
		}
		if (state.startsWith("closed") || NOT_STARTED.equals(newState)) {
			throw new TransitionNotAllowed("Activity " + actId + " cannot go from " + state + " to " + newState);
		}
		switch (newState) {
			case COMPLETED:
				try {
					completeActivity(t, procId, actId);
				} catch (CannotComplete e) {
					throw new TransitionNotAllowed(e.getMessage());
				}
				break;
			case TERMINATED:
			case ABORTED:
				setActivityState(t, procId, actId, newState);
				if (TERMINATED.equals(newState)) {
					followTransitions(t, procId, activityDefinition(t, procId, str(activityRow(t, procId, actId).get("activitydefinitionid"))), null);
				}
				checkProcessEnd(t, procId);
				break;
			default:
				setActivityState(t, procId, actId, newState);
		}
	}

	// ------------------------------------------------------------------ assignments and resources

	/** The users an activity is offered to: mapped users/groups of its performer, a group or user of that name, else the requester. */
	static List<String> performers(SharkTransaction t, String procId, Activity def) throws BaseException {
		Map<String, Object> p = processRow(t, procId);
		String performer = def.getPerformer();
		Set<String> users = new LinkedHashSet<>();
		if (performer != null && !performer.isEmpty()) {
			for (Map<String, Object> m : query(t, "SELECT username, isgroupuser FROM participantmappings WHERE packageid = ? AND participantid = ? AND (processdefinitionid = ? OR processdefinitionid IS NULL OR processdefinitionid = '')",
					p.get("pkgid"), performer, p.get("pdefid"))) {
				if (Boolean.TRUE.equals(m.get("isgroupuser"))) {
					users.addAll(groupUsers(t, str(m.get("username"))));
				} else {
					users.add(str(m.get("username")));
				}
			}
			if (users.isEmpty()) {
				WorkflowProcess wp = processDefinition(str(p.get("pkgid")), str(p.get("pkgver")), str(p.get("pdefid")));
				Participant part = wp.getParticipant(performer);
				users.addAll(groupUsers(t, performer));
				if (users.isEmpty() && part != null && !part.getName().isEmpty()) {
					users.addAll(groupUsers(t, part.getName()));
				}
				if (users.isEmpty() && one(t, "SELECT objectid FROM usertable WHERE userid = ?", performer) != null) {
					users.add(performer);
				}
			}
		}
		if (users.isEmpty() && p.get("resourcerequesterid") != null) {
			users.add(str(p.get("resourcerequesterid")));
		}
		org.enhydra.shark.api.internal.assignment.AssignmentManager am = SharkEngineManager.getInstance().getAssignmentManager();
		if (am != null) {
			try {
				return am.getAssignments(t, procId, def.getId(), new ArrayList<>(users), str(p.get("resourcerequesterid")));
			} catch (org.enhydra.shark.api.RootException e) {
				throw new BaseException(e.getMessage(), e);
			}
		}
		return new ArrayList<>(users);
	}

	static List<String> groupUsers(SharkTransaction t, String group) throws BaseException {
		List<String> r = new ArrayList<>();
		for (Map<String, Object> row : query(t, "SELECT u.userid FROM usertable u JOIN usergrouptable ug ON ug.userid = u.objectid JOIN grouptable g ON g.objectid = ug.groupid WHERE g.groupid = ?", group)) {
			r.add(str(row.get("userid")));
		}
		return r;
	}

	/** The resourcestable row of the user, made when missing. */
	static ObjectId resourceOid(SharkTransaction t, String username) throws BaseException {
		Map<String, Object> r = one(t, "SELECT objectid FROM resourcestable WHERE username = ?", username);
		if (r == null) {
			insertMissing(t, "INSERT INTO resourcestable (objectid, objectversion, username, name) VALUES (?, 0, ?, ?)", newOid(), username, username);
			r = one(t, "SELECT objectid FROM resourcestable WHERE username = ?", username);
		}
		return new ObjectId((BigDecimal) toDecimal(r.get("objectid")));
	}

	static boolean resourceExists(SharkTransaction t, String username) throws BaseException {
		return one(t, "SELECT objectid FROM resourcestable WHERE username = ?", username) != null;
	}

	static void createAssignment(SharkTransaction t, String procId, String actId, String username) throws BaseException {
		Map<String, Object> a = activityRow(t, procId, actId);
		if (one(t, "SELECT objectid FROM assignmentstable WHERE activityprocessid = ? AND activityid = ? AND resourceid = ?", procId, actId, username) != null) {
			return;
		}
		ObjectId res = resourceOid(t, username);
		String accepted = str(a.get("resourceid"));
		update(t, "INSERT INTO assignmentstable (objectid, objectversion, activity, theresource, activityid, activityprocessid, activityprocessdefname, resourceid, isaccepted, isvalid, cnt) "
				+ "VALUES (?, 0, ?, ?, ?, ?, ?, ?, false, ?, ?)",
				newOid(), toDecimal(a.get("objectid")), res, actId, procId, a.get("pdefname"), username, accepted == null, new BigDecimal(System.nanoTime()));
	}

	static List<String> assignees(SharkTransaction t, String procId, String actId) throws BaseException {
		List<String> r = new ArrayList<>();
		for (Map<String, Object> row : query(t, "SELECT resourceid FROM assignmentstable WHERE activityprocessid = ? AND activityid = ? AND isvalid = true ORDER BY cnt", procId, actId)) {
			r.add(str(row.get("resourceid")));
		}
		return r;
	}

	static Map<String, Object> assignmentRow(SharkTransaction t, String procId, String actId, String username) throws BaseException {
		return one(t, "SELECT * FROM assignmentstable WHERE activityprocessid = ? AND activityid = ? AND resourceid = ?", procId, actId, username);
	}

	/** Accepting starts the activity for the user and sets the other users' assignments aside; un-accepting undoes it. */
	static void setAccepted(SharkTransaction t, String procId, String actId, String username, boolean accept) throws BaseException, CannotAcceptSuspended {
		lock(t, procId);
		Map<String, Object> a = activityRow(t, procId, actId);
		String state = stateName(lng(a.get("state")));
		if (SUSPENDED.equals(state)) {
			throw new CannotAcceptSuspended("Activity " + actId + " is suspended");
		}
		if (state.startsWith("closed")) {
			throw new BaseException("Activity " + actId + " is " + state);
		}
		if (assignmentRow(t, procId, actId, username) == null) {
			throw new BaseException("Activity " + actId + " is not assigned to " + username);
		}
		long now = System.currentTimeMillis();
		if (accept) {
			String holder = str(a.get("resourceid"));
			if (holder != null && !holder.equals(username)) {
				throw new BaseException("Activity " + actId + " is already accepted by " + holder);
			}
			update(t, "UPDATE activities SET state = ?, resourceid = ?, theresource = ?, accepted = ?, laststatetime = ?, objectversion = objectversion + 1 WHERE processid = ? AND id = ?",
					activityStateNo(OPEN_RUNNING), username, resourceOid(t, username), now, now, procId, actId);
			update(t, "UPDATE assignmentstable SET isaccepted = (resourceid = ?), isvalid = (resourceid = ?) WHERE activityprocessid = ? AND activityid = ?",
					username, username, procId, actId);
		} else {
			update(t, "UPDATE activities SET state = ?, resourceid = NULL, theresource = NULL, accepted = 0, laststatetime = ?, objectversion = objectversion + 1 WHERE processid = ? AND id = ?",
					activityStateNo(NOT_STARTED), now, procId, actId);
			update(t, "UPDATE assignmentstable SET isaccepted = false, isvalid = true WHERE activityprocessid = ? AND activityid = ?", procId, actId);
		}
	}

	/** Moves an assignment of an activity from one user to another. */
	static void reassign(SharkTransaction t, String procId, String actId, String fromUser, String toUser) throws BaseException {
		lock(t, procId);
		Map<String, Object> a = activityRow(t, procId, actId);
		boolean accepted = fromUser.equals(str(a.get("resourceid")));
		update(t, "DELETE FROM assignmentstable WHERE activityprocessid = ? AND activityid = ? AND resourceid = ?", procId, actId, fromUser);
		if (accepted) {
			update(t, "UPDATE activities SET resourceid = NULL, theresource = NULL WHERE processid = ? AND id = ?", procId, actId);
		}
		createAssignment(t, procId, actId, toUser);
		if (accepted) {
			try {
				setAccepted(t, procId, actId, toUser, true);
			} catch (CannotAcceptSuspended e) {
				throw new BaseException(e.getMessage(), e);
			}
		}
	}

	static void deleteAssignment(SharkTransaction t, String procId, String actId, String username) throws BaseException {
		update(t, "DELETE FROM assignmentstable WHERE activityprocessid = ? AND activityid = ? AND resourceid = ?", procId, actId, username);
		update(t, "UPDATE activities SET resourceid = NULL, theresource = NULL, state = CASE WHEN state = ? THEN ? ELSE state END WHERE processid = ? AND id = ? AND resourceid = ?",
				activityStateNo(OPEN_RUNNING), activityStateNo(NOT_STARTED), procId, actId, username);
	}

	// ------------------------------------------------------------------ variables

	static Map<String, Object> processContext(SharkTransaction t, String procId) throws BaseException {
		return readVariables(t, "processdata", "process", toDecimal(processRow(t, procId).get("objectid")));
	}

	static Map<String, Object> activityContext(SharkTransaction t, String procId, String actId) throws BaseException {
		return readVariables(t, "activitydata", "activity", toDecimal(activityRow(t, procId, actId).get("objectid")));
	}

	/** Sets process variables; each must be a variable of the definition and of its declared type. */
	static void setProcessContext(SharkTransaction t, String procId, Map<?, ?> values) throws BaseException, InvalidData, UpdateNotAllowed {
		lock(t, procId);
		Map<String, Object> p = processRow(t, procId);
		if (stateName(lng(p.get("state"))).startsWith("closed")) {
			throw new UpdateNotAllowed("Process " + procId + " is closed");
		}
		WorkflowProcess wp = processDefinition(str(p.get("pkgid")), str(p.get("pkgver")), str(p.get("pdefid")));
		writeVariables(t, "processdata", "process", toDecimal(p.get("objectid")), checked(wp, values), false);
	}

	static void setActivityContext(SharkTransaction t, String procId, String actId, Map<?, ?> values, boolean result) throws BaseException, InvalidData, UpdateNotAllowed {
		lock(t, procId);
		Map<String, Object> a = activityRow(t, procId, actId);
		if (stateName(lng(a.get("state"))).startsWith("closed")) {
			throw new UpdateNotAllowed("Activity " + actId + " is closed");
		}
		Map<String, Object> p = processRow(t, procId);
		WorkflowProcess wp = processDefinition(str(p.get("pkgid")), str(p.get("pkgver")), str(p.get("pdefid")));
		writeVariables(t, "activitydata", "activity", toDecimal(a.get("objectid")), checked(wp, values), result);
	}

	private static Map<String, Object> checked(WorkflowProcess wp, Map<?, ?> values) throws InvalidData {
		Map all = wp.getAllVariables();
		Map<String, Object> r = new LinkedHashMap<>();
		for (Map.Entry<?, ?> e : values.entrySet()) {
			String id = String.valueOf(e.getKey());
			Object v = e.getValue();
			Object def = all.get(id);
			if (def == null) {
				throw new InvalidData("Variable " + id + " is not defined in process " + wp.getId());
			}
			String type = def instanceof DataField ? ((DataField) def).getDataType().getDataTypes().getBasicType().getType()
					: ((FormalParameter) def).getDataType().getDataTypes().getBasicType().getType();
			boolean array = def instanceof DataField && ((DataField) def).getIsArray();
			if (v != null && !array) {
				boolean ok;
				switch (type) {
					case "INTEGER":
						ok = v instanceof Number;
						v = ok ? Long.valueOf(((Number) v).longValue()) : v;
						break;
					case "FLOAT":
						ok = v instanceof Number;
						v = ok ? Double.valueOf(((Number) v).doubleValue()) : v;
						break;
					case "BOOLEAN":
						ok = v instanceof Boolean;
						break;
					case "DATETIME":
						ok = v instanceof Date;
						break;
					case "STRING":
						ok = v instanceof String;
						break;
					default:
						ok = true;
				}
				if (!ok) {
					throw new InvalidData("Variable " + id + " of type " + type + " cannot take " + v.getClass().getName());
				}
			}
			r.put(id, v);
		}
		return r;
	}

	static Map<String, Object> readVariables(SharkTransaction t, String table, String owner, Object ownerOid) throws BaseException {
		Map<String, Object> r = new LinkedHashMap<>();
		for (Map<String, Object> row : query(t, "SELECT * FROM " + table + " WHERE " + owner + " = ? ORDER BY cnt", ownerOid)) {
			r.put(str(row.get("variabledefinitionid")), decode(row));
		}
		return r;
	}

	private static Object decode(Map<String, Object> row) throws BaseException {
		switch ((int) lng(row.get("variabletype"))) {
			case T_BOOL:
				return row.get("variablevaluebool");
			case T_LONG:
				return row.get("variablevaluelong") == null ? null : lng(row.get("variablevaluelong"));
			case T_STRING:
				return row.get("variablevaluevchar");
			case T_DOUBLE:
				return row.get("variablevaluedbl") == null ? null : ((Number) row.get("variablevaluedbl")).doubleValue();
			case T_DATE:
				return row.get("variablevaluedate") == null ? null : new Date(((Date) row.get("variablevaluedate")).getTime());
			case T_LONGSTRING:
				return row.get("variablevaluexml");
			case T_OBJECT:
				try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) row.get("variablevalue")))) {
					return in.readObject();
				} catch (Exception e) {
					throw new BaseException("Cannot read variable " + row.get("variabledefinitionid"), e);
				}
			default:
				return null;
		}
	}

	/** Inserts or updates variable rows of a process (processdata) or activity (activitydata). */
	static void writeVariables(SharkTransaction t, String table, String owner, Object ownerOid, Map<String, Object> values, boolean result) throws BaseException {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue();
			int type;
			Object b = new NullOf(Types.BOOLEAN), l = new NullOf(Types.BIGINT), s = new NullOf(Types.VARCHAR), d = new NullOf(Types.DOUBLE),
					dt = new NullOf(Types.TIMESTAMP), x = new NullOf(Types.VARCHAR), o = new NullOf(Types.BINARY);
			if (v == null) {
				type = T_NULL;
			} else if (v instanceof Boolean) {
				type = T_BOOL;
				b = v;
			} else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
				type = T_LONG;
				l = ((Number) v).longValue();
			} else if (v instanceof Number) {
				type = T_DOUBLE;
				d = ((Number) v).doubleValue();
			} else if (v instanceof Date) {
				type = T_DATE;
				dt = new Timestamp(((Date) v).getTime());
			} else if (v instanceof String && ((String) v).length() <= 4000) {
				type = T_STRING;
				s = v;
			} else if (v instanceof String) {
				type = T_LONGSTRING;
				x = v;
			} else {
				type = T_OBJECT;
				try {
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					try (ObjectOutputStream out = new ObjectOutputStream(bo)) {
						out.writeObject(v);
					}
					o = bo.toByteArray();
				} catch (Exception ex) {
					throw new BaseException("Variable " + e.getKey() + " cannot be stored", ex);
				}
			}
			String extra = "activitydata".equals(table) ? ", isresult = " + result : "";
			int n = update(t, "UPDATE " + table + " SET variabletype = ?, variablevaluebool = ?, variablevaluelong = ?, variablevaluevchar = ?, variablevaluedbl = ?, variablevaluedate = ?, variablevaluexml = ?, variablevalue = ?, objectversion = objectversion + 1" + extra
					+ " WHERE " + owner + " = ? AND variabledefinitionid = ?", type, b, l, s, d, dt, x, o, ownerOid, e.getKey());
			if (n == 0) {
				String cols = "activitydata".equals(table) ? ", isresult" : "";
				String vals = "activitydata".equals(table) ? ", " + result : "";
				update(t, "INSERT INTO " + table + " (objectid, objectversion, " + owner + ", variabledefinitionid, variabletype, variablevaluebool, variablevaluelong, variablevaluevchar, variablevaluedbl, variablevaluedate, variablevaluexml, variablevalue, ordno, cnt" + cols + ") "
						+ "VALUES (?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?" + vals + ")",
						newOid(), ownerOid, e.getKey(), type, b, l, s, d, dt, x, o, new BigDecimal(System.nanoTime()));
			}
		}
	}

	// ------------------------------------------------------------------ deadlines

	/** Deadlines whose condition is a number of milliseconds get a row with their time limit. */
	private static void createDeadlines(SharkTransaction t, String procId, ObjectId actOid, Activity def, long now) throws BaseException {
		// Only a condition that is a plain number of milliseconds gets a deadline row, with its
		// limit counted from the activity's creation time: condition 60000 with now = 1000 gives
		// timelimit 61000. Any other condition is skipped without error, whereas Shark evaluates
		// the deadline condition as an expression that yields the time limit.
		for (Object o : def.getDeadlines().toElements()) {
			Deadline d = (Deadline) o;
			long ms;
			try {
				ms = Long.parseLong(d.getDeadlineCondition().trim());
			} catch (NumberFormatException e) {
				continue;
			}
			update(t, "INSERT INTO deadlines (objectid, objectversion, process, activity, cnt, timelimit, exceptionname, issynchronous, isexecuted) VALUES (?, 0, ?, ?, ?, ?, ?, ?, false)",
					newOid(), toDecimal(processRow(t, procId).get("objectid")), actOid, new BigDecimal(System.nanoTime()), now + ms, d.getExceptionName(),
					!"ASYNCHR".equals(d.getExecution()));
		}
	}

	static List<Map<String, Object>> deadlines(SharkTransaction t, String procId, String actId) throws BaseException {
		if (actId == null) {
			return query(t, "SELECT d.*, a.id AS actid FROM deadlines d JOIN activities a ON a.objectid = d.activity WHERE a.processid = ? ORDER BY d.cnt", procId);
		}
		return query(t, "SELECT d.*, a.id AS actid FROM deadlines d JOIN activities a ON a.objectid = d.activity WHERE a.processid = ? AND a.id = ? ORDER BY d.cnt", procId, actId);
	}

	/** Runs the passed deadlines of the open activities of a running process. */
	static void checkDeadlines(SharkTransaction t, String procId) throws BaseException {
		lock(t, procId);
		long now = System.currentTimeMillis();
		for (Map<String, Object> d : deadlines(t, procId, null)) {
			if (Boolean.TRUE.equals(d.get("isexecuted")) || lng(d.get("timelimit")) > now) {
				continue;
			}
			String actId = str(d.get("actid"));
			Map<String, Object> a = activityRow(t, procId, actId);
			if (!stateName(lng(a.get("state"))).startsWith("open")) {
				continue;
			}
			update(t, "UPDATE deadlines SET isexecuted = true WHERE objectid = ?", toDecimal(d.get("objectid")));
			Activity def = activityDefinition(t, procId, str(a.get("activitydefinitionid")));
			if (Boolean.TRUE.equals(d.get("issynchronous"))) {
				setActivityState(t, procId, actId, TERMINATED);
			}
			followTransitions(t, procId, def, str(d.get("exceptionname")));
			checkProcessEnd(t, procId);
		}
	}
}
