/*
 * Models one workflow activity for history and search screens, reading its data from one of two
 * sources chosen at construction. The row-data constructors set bQuerry, and the getters then read
 * the stored fields; the WfActivity constructor leaves it false, and the getters then ask the live
 * Shark activity and the shared static AdminMisc. The static getProcessHistory and
 * getActivityHistory read activities joined to processes over JDBC, then resolve user ids to
 * display names and delegation notes. getSizeSearchTasksByQuerry and SearchTasksByQuerry build one
 * filtered search statement from request parameters and the session user; the second also counts
 * the matches and reads one page of rows.
 */
package com.talrarex.util;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.activity.internal.DelegatedActivityService;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.common.DeadlineInfo;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.CollectionUtils;

public class HistoryVariable implements Serializable  {
	private static final long serialVersionUID = 2537360523939054324L;
	public static Logger log = Logger.getLogger(HistoryVariable.class);
	/**
	 * Shared by every instance and written by the WfActivity constructor and by convert. Live-mode
	 * getters read it, so it holds whatever Shark admin object was fetched last.
	 */
	private static AdminMisc adminMisc;
	/**
	 * Set only for live instances. The row-data constructors leave it null, so live-mode branches
	 * must not run for them.
	 */
	private WfActivity wfActivity;
	private String actid;
	private String procid;
	private String actname;
	private String procname;
	private String user;
	private String state;
	private long actstarttime;
	private long actendtime;
	private long actlaststatetime;
	/**
	 * Chooses the data source for most getters: true means the fields copied from a query row,
	 * false means the live WfActivity.
	 */
	private boolean bQuerry = false;
	/**
	 * Set to true only by SearchTasksByQuerry, when the row's user equals the session user and the
	 * activity state starts with "open".
	 */
	private boolean bCanUserExecute = false;
	private String processDefId;
	private String processDefName;
	private String processDescr;
	private String processRequester;
	private String processState;
	private String activityDefId;
	/**
	 * These three string timestamps are filled only by the string-time constructor or the setters.
	 * The long-time constructor leaves them null.
	 */
	private String activityActivated;
	private String activityAccepted;
	private String activityLastStateTime;
	private boolean isSubflow;
	private String subflowProcessId;
	/**
	 * Filled only by SearchTasksByQuerry, which hands each result the current request.
	 */
	private HttpServletRequest request;
	/**
	 * Created with the locale current at construction. Because it is transient, a deserialized
	 * instance has it null until setXpdl supplies one.
	 */
	private transient I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder
	        .getLocale());

	/**
	 * Row-data constructor with epoch-millisecond times. It also resolves the process and activity
	 * definition ids through SharkFunctions, once per instance built.
	 */
	public HistoryVariable(String procid, String actid,
	        String actname, String procname, String user, long actstarttime,
	        long actendtime, long actlaststatetime, String state) {
		super();
		this.bQuerry = true;
		this.procid = procid;
		this.actid = actid;
		this.actname = actname;
		this.procname = procname;
		this.user = user;
		this.actstarttime = actstarttime;
		this.actendtime = actendtime;
		this.actlaststatetime = actlaststatetime;
		this.state = state;
		this.processDefId = SharkFunctions.getProcessDefId(procid);
		// getProcessHistory overwrites this value afterwards with the definition id read from the
		// row.
		this.activityDefId = SharkFunctions.getActivityDefId(procid, actid);
	}

	/**
	 * Same as the long-time constructor, but stores the times as preformatted strings, so the long
	 * time fields stay 0.
	 */
	public HistoryVariable(String procid, String actid,
	        String actname, String procname, String user,
	        String activityActivated, String activityAccepted,
	        String activityLastStateTime, String state) {
		super();
		this.bQuerry = true;
		this.procid = procid;
		this.actid = actid;
		this.actname = actname;
		this.procname = procname;
		this.user = user;
		this.activityActivated = activityActivated;
		this.activityAccepted = activityAccepted;
		this.activityLastStateTime = activityLastStateTime;
		this.state = state;
		this.processDefId = SharkFunctions.getProcessDefId(procid);
		this.activityDefId = SharkFunctions.getActivityDefId(procid, actid);
	}
	/**
	 * Live constructor: keeps the Shark activity and refreshes the shared static AdminMisc, so
	 * later live-mode getters on any instance use this fetch.
	 */
	public HistoryVariable(WfActivity activity) {
		super();
		this.wfActivity = activity;
		adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
		bQuerry = false;
	}

	/**
	 * Builds a translation key from the package that owns processDefId, the process definition and
	 * the activity definition, then looks it up in the locale-bound xpdl. It depends on both
	 * definition ids being set, which only the row-data constructors or the setters do.
	 */
	public String getActivityName() throws BaseException {
	    String packageId = XpdlPackageManager.getInstance()
                .getPackageIdByProcessDefinitionId(processDefId);
        return xpdl.getString(XpdlKey.forPackage(packageId)
                .forProcess(processDefId).forActivity(activityDefId).getKey());
	}


	/**
	 * Row data returns the stored name; live mode asks the activity's container process.
	 */
	public String getActivityProcName() throws BaseException {
		if (this.bQuerry) {
			return this.procname;
		} else
			return this.wfActivity.container().name();
	}



	/**
	 * Falls back to resolving the definition id from procid when processDefId is unset. procname
	 * must be non-null because contains is called on it.
	 */
	public String getLocalizedProcName() {
	    String procDefId = processDefId;
	    if (procDefId == null) {
	        procDefId = SharkFunctions.getProcessDefId(procid);
	    }
	    
	    String procName = "";
	    try {
            procName = this.procname;	       
	    }
	    catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);            
        }		    
	    
	    String packageId = XpdlPackageManager.getInstance()
                .getPackageIdByProcessDefinitionId(procDefId);
	    
	    // A stored name holding the token "process_name_mask" keeps its other text, and only the
	    // token is replaced by the translated mask. For example, "process_name_mask 42" becomes
	    // the translated mask followed by " 42". Any other name is replaced entirely by the
	    // process's translated name.
	    if (procName.contains("process_name_mask")) {
	        String mainPart = xpdl.getString(XpdlKey.forPackage(packageId)
	                .forProcess(procDefId).forProcessNameMask().getKey());
	        return procName.replace("process_name_mask", mainPart);
	    }
	    else {
	        return xpdl.getString(XpdlKey.forPackage(packageId)
	                .forProcess(procDefId).getKey());
	    }
	}
	

	/**
	 * Row data uses actstarttime, the activated column; live mode asks AdminMisc. A time of 0
	 * formats as the epoch in the JVM's default time zone.
	 */
	public String getActivityCreateTime() throws BaseException {
		long time = 0L;
		if (this.bQuerry) {
			time = this.actstarttime;
		} else
			time = this.adminMisc.getActivityCreatedTime(this.wfActivity
			        .container().key(), this.wfActivity.key());

		Date date = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}

	/**
	 * Row data yields "n/a" for state "1000003". Otherwise it formats actendtime, which holds the
	 * accepted column.
	 */
	public String getActivityStartTime() throws BaseException {
		if (this.bQuerry) {
			if (state.compareToIgnoreCase("1000003") != 0) {
				long time = this.actendtime;
				// Values above this cutoff are replaced with the activated time. For example, an
				// accepted value of 200000000000000 is above it, so actstarttime is formatted
				// instead.
				if (time > 116579297435900L)
					time = this.actstarttime;
				Date date = new Date(time);
				SimpleDateFormat sdf = new SimpleDateFormat(
				        "yyyy-MM-dd HH:mm:ss");
				String sTime = sdf.format(date);
				log.info("sTime:" + sTime);
				return sTime;
			} else
				return "n/a";

		} else {
			log.info("no querry");
			// Live mode gives a time only for "open.running" or "closed.completed". Every other
			// live state falls through to the final "n/a".
			if ("open.running".equals(this.wfActivity.state())
			        || "closed.completed".equals(this.wfActivity.state())) {
				log.info("ok1");
				long time = this.adminMisc.getActivityStartedTime(
				        this.wfActivity.container().key(), this.wfActivity
				                .key());
				log.info("Time:" + time);
				// Applies the same cutoff as the row-data branch, this time falling back to the
				// live creation time.
				if (time > 116579297435900L) {
					time = this.adminMisc.getActivityCreatedTime(this.wfActivity
					        .container().key(), this.wfActivity.key());
					log.info("TimeC:" + time);
				}
				Date date = new Date(time);
				SimpleDateFormat sdf = new SimpleDateFormat(
				        "yyyy-MM-dd HH:mm:ss");
				return sdf.format(date);
			}
		}
		return "n/a";
	}

	/**
	 * Row data returns a time only when the state is on the completed list or the aborted list;
	 * live mode only for "closed.completed". state must be non-null in row mode.
	 */
	public String getActivityFinishTime() throws BaseException {
		if (this.bQuerry) {
			// Accepts the numeric code, any state starting with "closed", or the literal localized
			// label, compared without regard to case.
			boolean isActivityCompleted = state
			        .compareToIgnoreCase("1000007") == 0
			        || state.startsWith("closed")
			        || state.compareToIgnoreCase("Zakończone") == 0;
			boolean isActivityAborted = state
			        .equals("1000011")
			        || state.equalsIgnoreCase("closed.aborted")
			        || state.equalsIgnoreCase("Anulowane");
			if (isActivityCompleted || isActivityAborted) {
				// The last-state-change time serves as the finish time for both completed and
				// aborted rows.
				long time = this.actlaststatetime;
				Date date = new Date(time);
				SimpleDateFormat sdf = new SimpleDateFormat(
				        "yyyy-MM-dd HH:mm:ss");
				return sdf.format(date);
			}
		} else if ("closed.completed".equals(this.wfActivity.state())) {
			long time = this.adminMisc.getActivityFinishTime(
			        this.wfActivity.container().key(), this.wfActivity.key());
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.format(date);
		}
		return "n/a";
	}

	/**
	 * Row data returns the stored user, which may already be a display name with delegation notes.
	 * Live mode asks AdminMisc for the resource username.
	 */
	public String getActivityPerformer() throws BaseException {
		if (this.bQuerry) {
			return this.user;
		} else {
			log.info("no querry");
			return adminMisc.getActivityResourceUsername(
			        this.wfActivity.container().key(), this.wfActivity.key());
		}
	}

	/**
	 * Wraps each WfActivity as a live instance, keeping length and order; a null array gives null.
	 * AdminMisc is refreshed up front, and each constructor call fetches it again.
	 */
	public static HistoryVariable[] convert(WfActivity[] collection)
	        throws BaseException {

		if (collection == null)
			return null;

		adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
		HistoryVariable[] retCollection = new HistoryVariable[collection.length];

		for (int i = 0; i < collection.length; i++) {
			retCollection[i] = new HistoryVariable(collection[i]);
		}

		return retCollection;
	}

	public String getActivityKey() throws BaseException {
		if (bQuerry) {
			return actid;
		}
		return this.wfActivity.key();
	}

	public String getProcessKey() throws BaseException {
		if (bQuerry) {
			return procid;
		}
		return this.wfActivity.container().key();
	}

	public String getProcessName() throws BaseException {
		if (bQuerry) {
			return procname;
		}
		return this.wfActivity.container().name();
	}

	/**
	 * Row data is translated through LanguageUtils; live mode returns Shark's raw state string.
	 */
	public String getActivityState() throws BaseException {
		if (this.bQuerry) {
			return LanguageUtils.changeStateName(state, false);
		}
		return this.wfActivity.state();
	}

	/**
	 * Row-data instances always get "NIE". Live instances compare the first deadline's timeLimit
	 * with the activity finish time and answer "TAK" only when the finish is later.
	 */
	public String getIsDeadline() throws BaseException {
		String sDeadLine = "NIE";
		if (!this.bQuerry) {
			DeadlineInfo dl[] = Shark.getInstance().getAdminInterface()
			        .getDeadlineAdministration().getDeadlineInfo(
			                this.wfActivity.container().key(),
			                this.wfActivity.key());
			if (dl.length > 0) {
				long time = dl[0].timeLimit;
				short a = 0;
				short b = 0;
				long endTime = this.adminMisc.getActivityFinishTime(
				        this.wfActivity.container().key(), this.wfActivity
				                .key());
				if (endTime > time)
					sDeadLine = "TAK";
			}
		}
		return sDeadLine;
	}

	/**
	 * Shorthand that includes system tasks.
	 */
	public static HistoryVariable[] getProcessHistory(String procId) {
		return getProcessHistory(procId, true);
	}
	
	/**
	 * Works in two phases. While the connection is open, each row's columns go into parallel lists
	 * that share one index. After the connection closes, instances are built from those lists,
	 * with names resolved and subflow flags set. If an exception occurs, it is logged, and the
	 * rows gathered before it are still returned.
	 */
	public static HistoryVariable[] getProcessHistory(String procId, boolean includeSystemTasks) {
		log.info("getProcessHistory:" + procId);
		ArrayList procIds = new ArrayList();
		ArrayList actIds = new ArrayList();
		ArrayList actNames = new ArrayList();
		ArrayList procNames = new ArrayList();
		ArrayList actStartTimes = new ArrayList();
		ArrayList actEndTimes = new ArrayList();
		ArrayList actLastStateTimes = new ArrayList();
		ArrayList Users = new ArrayList();
		ArrayList States = new ArrayList();
        ArrayList alActivitydefinitionid = new ArrayList();
        ArrayList subflowProcessIds = new ArrayList();

		Connection con = null;
		PreparedStatement st = null;

		try {

			con = DBUtils.connectToDB();

			if (!con.isClosed()) {
				log.info("Start querry");
				ResultSet rs = null;
				// The database-specific object id column gives a stable tiebreak among activities
				// with the same activated time.
				String objectIdColName = NativeDatabase.getSharkObjectIdColumnName();
				
				StringBuilder queryBuilder = new StringBuilder();
				queryBuilder.append("select activitydefinitionid, activities.id as actid, processid, activities.name as actname, processes.name as procname, "
        				+ "activated, accepted, activities.laststatetime , resourceid, activities.state as actstate, performer "
        				+ "from activities, processes where processid = processes.id and processid = ?");
				// When system tasks are excluded, only rows with a resource, or with one of the
				// three listed state codes, are kept.
				if (!includeSystemTasks) {
				    queryBuilder.append(" AND (resourceid IS NOT NULL OR activities.state = 1000003 OR activities.state = 1000005 OR activities.state = 1000011) ");
				}
				queryBuilder.append(" ORDER BY activated, activities.").append(objectIdColName);
				
				String query = queryBuilder.toString();

				st = con.prepareStatement(query);
				st.setString(1, procId);
				rs = st.executeQuery();
				String activitydefinitionid;
                String subflowProcessId;
				// Values are read into locals first, so a row is appended to every list together
				// and the indexes stay aligned.
				while (rs.next()) {
					activitydefinitionid = rs.getString("activitydefinitionid");
					String actid = rs.getString("actid");
					String procid = rs.getString("processid");
					String actname = rs.getString("actname");
					String procname = rs.getString("procname");
					long actstarttime = rs.getLong("activated");
					long actendtime = rs.getLong("accepted");
					long actlaststatetime = rs.getLong("laststatetime");
					String user = rs.getString("resourceid");
					String state = rs.getString("actstate");
                	subflowProcessId = rs.getString("performer");
                	
					// For this state the single resource column is replaced by every assigned
					// resource, joined by commas. For example, assignments "a" and "b" build
					// "a,b," and the trim gives "a,b"; with no assignments, user becomes "".
					if (state.equals("1000003")) {
						PreparedStatement st2 = null;
						ResultSet rs2 = null;
						query = "select resourceid from assignmentstable where activityid = ?";
						try {
						st2 = con.prepareStatement(query);
						st2.setString(1, actid);

						rs2 = st2.executeQuery();
						user = "";
						while (rs2.next()) {
							user += rs2.getString("resourceid") + ",";
						}
						if (user.lastIndexOf(",") >= 0)
							user = user.substring(0, user.lastIndexOf(","));
						} finally {
						if (st2 != null) {
							try {
								st2.close();
							} catch (SQLException sqlException) {
								log.error(sqlException.getMessage(), sqlException);
							}
						}
						}
					}

					procIds.add(procid);
					actIds.add(actid);
					actNames.add(actname);
					procNames.add(procname);
					Users.add(user);
					States.add(state);
					actStartTimes.add(new Long(actstarttime));
					actEndTimes.add(new Long(actendtime));
					actLastStateTimes.add(new Long(actlaststatetime));
					alActivitydefinitionid.add(activitydefinitionid);
					subflowProcessIds.add(subflowProcessId);
					log.info("assgid:" + actid + "    procid:" + procid);
				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
			}

			// The connection is released before the second phase, so name and delegation lookups
			// run without it.
			DBUtils.closeConnection(con);
		}

		HistoryVariable[] activitiesHistory = new HistoryVariable[actIds.size()];
        // One package lookup serves every row, since all rows belong to procId.
        org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager
                .getInstance().getPackageByProcessId(procId);

		for (int z = 0; z < actIds.size(); z++) {
			String actid = (String) actIds.get(z);
			String procid = (String) procIds.get(z);
			String actname = (String) actNames.get(z);
			String procname = (String) procNames.get(z);
			String user = (String) Users.get(z);
			long actstarttime = ((Long) actStartTimes.get(z)).longValue();
			long actendtime = ((Long) actEndTimes.get(z)).longValue();
			long actlaststatetime = ((Long) actLastStateTimes.get(z))
				.longValue();
			String state = (String) States.get(z);
        	String subflowProcessId = (String) subflowProcessIds.get(z);
        	
			DelegatedActivityService delegatedActivityService = SpringContext.getBean(DelegatedActivityService.class);
			// Splits the comma list built above and resolves each id to a full name plus its
			// delegation note. For "a,b", tempUser becomes "A, B, ", and cutting at the last comma
			// leaves "A, B".
			if (state.equals("1000003") && user != null) {
				String tempUser = "";
				for (String u : user.split(",")) {
					tempUser += getRealUserName(u);
					tempUser += getDelegationInfo(delegatedActivityService.getActivityDelegations(actid, u));
					tempUser += ", ";
				}
				user = tempUser.substring(0, tempUser.lastIndexOf(","));
			} else if (user != null) {
				// A single user gets the same treatment; a null user stays null.
				user = getRealUserName(user) + getDelegationInfo(delegatedActivityService.getActivityDelegations(actid, user));
			}
			
			String activitydefinitionid = (String) alActivitydefinitionid.get(z);
        	activitiesHistory[z] = new HistoryVariable(procid, actid, actname,
        	        procname, user, actstarttime, actendtime, actlaststatetime,
        	        state);
        	// Replaces the definition id derived in the constructor with the one stored on the
        	// row.
        	activitiesHistory[z].setActivityDefId(activitydefinitionid);
        	activitiesHistory[z].setSubflowProcessId(subflowProcessId);
	        // isSubflow stays false unless both the process definition and the activity definition
	        // exist in the package and the XPDL activity type is 3.
	        if (pack.getWorkflowProcesses().containsElement(activitiesHistory[z].getProcessDefId())) {
	        	WorkflowProcess workflowProcess = pack.getWorkflowProcess(activitiesHistory[z].getProcessDefId());
	        	if (workflowProcess.getActivities().containsElement(activitydefinitionid)) {
	        		Activity activity = workflowProcess.getActivity(activitydefinitionid);
	        		activitiesHistory[z].setSubflow(activity.getActivityType() == 3);
	        	}
	        }
		}
		log.info("finish getProcessHistory:" + procId);
		return activitiesHistory;
	}

	/**
	 * Reads one activity of one process. It returns null when no row matches or when an error is
	 * logged. The user is resolved to a full name only, with no assignment expansion and no
	 * delegation note.
	 */
	public static HistoryVariable getActivityHistory(String procId,
	        String activityId) {
		HistoryVariable historyVariable = null;

		Connection con = null;
		PreparedStatement st = null;

		try {
			con = DBUtils.connectToDB();

			if (!con.isClosed()) {
				ResultSet rs = null;
				log.info("Start querry");
				String sQuerry;

				sQuerry = "select activities.id as actid, processid, activities.name as actname, processes.name as procname, "
				        + "activated, accepted, activities.laststatetime , resourceid, activities.state as actstate "
				        + "from activities, processes "
				        + "where processid = processes.id "
				        + "and activities.id = ? "
				        + "and processid = ?";

				st = con.prepareStatement(sQuerry);
				st.setString(1, activityId);
				st.setString(2, procId);
				rs = st.executeQuery();
				log.info(sQuerry);

				if (rs.next()) {
					String actid = rs.getString("actid");
					String procid = rs.getString("processid");
					String actname = rs.getString("actname");
					String procname = rs.getString("procname");
					long actstarttime = rs.getLong("activated");
					long actendtime = rs.getLong("accepted");
					long actlaststatetime = rs.getLong("laststatetime");
					String user = rs.getString("resourceid");
					user = getRealUserName(user);
					String state = rs.getString("actstate");
					log.info("assgid:" + actid + "    procid:" + procid);

					historyVariable = new HistoryVariable(procid, actid,
					        actname, procname, user, actstarttime, actendtime,
					        actlaststatetime, state);
				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return historyVariable;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
			}

			DBUtils.closeConnection(con);
		}
		return historyVariable;
	}

	/**
	 * Counts the search results for the session user. It returns 0 when there is no session or no
	 * "username" attribute. processTaskType and the four date strings must be non-null, since
	 * methods are called on them; an empty date string skips that filter.
	 */
	public static int getSizeSearchTasksByQuerry(HttpServletRequest request,
	        String taskDefId, String processTaskType, String taskName,
	        String taskStatus, String taskUser, String taskStart,
	        String taskFinish, String taskStart2, String taskFinish2,
	        String taskDadline, String useProcessValues, String procType,
	        String procName, String procStatus, String procDescr,
	        String procInitiator, String onlyActiveTask, String onlyLoggedUserTask) {
		HttpSession session = request.getSession(false);
		if (session != null)
			if (session.getAttribute("username") != null) {
				String userName = (String) session.getAttribute("username");

				int iCount = 0;
				boolean bUseProcessValues = false;
				boolean bOnlyActiveTask = false;
				Connection con = null;
				Statement st = null;
				try {

					// The value "true", in any case, replaces taskUser with the session user.
					if (onlyLoggedUserTask != null
							&& onlyLoggedUserTask.compareToIgnoreCase("true") == 0)
						taskUser = userName;

					if (onlyActiveTask != null
							&& onlyActiveTask.compareToIgnoreCase("true") == 0)
						bOnlyActiveTask = true;

					String sQuerry = "";
					// A null or "false" value builds an activity-only join. Any other value also
					// joins process states and definitions, which the process filters further down
					// need.
					if (useProcessValues == null
							|| useProcessValues.compareToIgnoreCase("false") == 0) {
						sQuerry = "select distinct count(*) as count "
								+ "      from activities,activitystates, processes ";
						// The assignments table is joined for active-only searches and for
						// "futureTask" searches, the two paths that refer to it.
						if (bOnlyActiveTask
								|| processTaskType
										.compareToIgnoreCase("futureTask") == 0) {
							sQuerry += ", assignmentstable";
						}

						sQuerry += " where activitystates."+NativeDatabase.getSharkObjectIdColumnName()+" = activities.state "
								+ "and processes.id = activities.processid ";
						if (bOnlyActiveTask)
							sQuerry += " and assignmentstable.activityid = activities.id";
					} else {
						bUseProcessValues = true;
						sQuerry = "select distinct count(*) as count "
								+ "      from activities,activitystates,processes, processstates, processdefinitions ";
						if (bOnlyActiveTask
								|| processTaskType
										.compareToIgnoreCase("futureTask") == 0) {
							sQuerry += ", assignmentstable";
						}
						sQuerry += " where activitystates."+NativeDatabase.getSharkObjectIdColumnName()+" = activities.state "
								+ "and processes.state = processstates."+NativeDatabase.getSharkObjectIdColumnName()+" "
								+ "and processes.id = activities.processid "
								+ "and processdefinition =  processdefinitions."+NativeDatabase.getSharkObjectIdColumnName()+" ";
						if (bOnlyActiveTask)
							sQuerry += " and assignmentstable.activityid = activities.id ";
					}

					// Each CreatWhereStatement call appends a condition for one column and value
					// through DBUtils; the statement grows in call order.
					sQuerry = DBUtils.CreatWhereStatement(sQuerry,
					        "activities.activitydefinitionid", taskDefId, true,
					        false);

					// Outside "futureTask", results are filtered by state name and user. In
					// active-only mode the user may match either the activity's resource or an
					// assignment.
					if (processTaskType.compareToIgnoreCase("futureTask") != 0) {

						sQuerry = DBUtils
						        .CreatWhereStatement(sQuerry,
						                "activitystates.name", taskStatus,
						                false, false);

						if (!bOnlyActiveTask) {

							sQuerry = DBUtils.CreatWhereStatement(sQuerry,
							        "activities.resourceid", taskUser, true,
							        false);
						} else
							sQuerry = DBUtils.CreatWhereStatementOR(sQuerry,
							        "activities.resourceid",
							        "assignmentstable.resourceid", taskUser,
							        false);

					} else {

						// "futureTask" keeps open activities assigned to someone other than
						// taskUser. toSqlLiteralContent doubles the quotes in the name so it fits
						// inside the quoted literal.
						sQuerry += " and (activitystates.name = 'open.running' or activitystates.name = 'open.not_running.not_started' or activitystates.name = 'open.not_running.suspended') ";

						sQuerry += " and assignmentstable.resourceid != '"
						        + toSqlLiteralContent(taskUser) + "'";
						sQuerry += " and assignmentstable.activity = activities."
						        + NativeDatabase.getSharkObjectIdColumnName();
					}
					// Date.parse turns the text into epoch milliseconds, which are compared as a
					// quoted literal.
					if (taskStart.compareTo("") != 0) {
						long time = Date.parse(taskStart);
						sQuerry += " and activities.activated > '" + time + "'";
					}
					if (taskFinish.compareTo("") != 0) {
						long time = Date.parse(taskFinish);
						sQuerry += " and activities.activated < '" + time + "'";
					}
					if (taskStart2.compareTo("") != 0) {
						long time = Date.parse(taskStart2);
						sQuerry += " and activities.laststatetime > '" + time
						        + "'";
					}
					if (taskFinish2.compareTo("") != 0) {
						long time = Date.parse(taskFinish2);
						sQuerry += " and activities.laststatetime < '" + time
						        + "'";
					}

					if (bUseProcessValues) {
						sQuerry = DBUtils.CreatWhereStatement(sQuerry,
						        "processdefinitions.processdefinitionid",
						        procType, false, false);
						sQuerry = DBUtils.CreatWhereStatement(sQuerry,
						        "processes.name", procName, true, true);
						sQuerry = DBUtils.CreatWhereStatement(sQuerry,
						        "processstates.name", procStatus, false, false);

						sQuerry = DBUtils.CreatWhereStatement(sQuerry,
						        "processes.description", procDescr, true, false);

						sQuerry = DBUtils.CreatWhereStatement(sQuerry,
						        "processes.resourcerequesterid", procInitiator,
						        true, false);

					}

					// The connection is opened only after the whole statement is built, so a parse
					// error above never opens one.
					con = DBUtils.connectToDB();

					if (!con.isClosed()) {
						st = con.createStatement();

						ResultSet rs = null;
						log.info("Start querry");

						rs = st.executeQuery(sQuerry);

						// Reads a single count row; with no row, or after a logged exception, the
						// result stays 0.
						if (rs.next())
							iCount = rs.getInt("count");

						log.info("Count:" + iCount);

						log.info("End Querry");

					}

				} catch (Exception e) {
					log.error(e.getMessage(), e);
					return iCount;
				} finally {
					if (st != null) {
						try {
							st.close();
						} catch (SQLException sqle) {
							log.error(sqle.getMessage(), sqle);
						}
					}

					DBUtils.closeConnection(con);
				}
				return iCount;
			}
		return 0;
	}

	/**
	 * Convenience overload that passes a throwaway Vector, so the total count is discarded.
	 */
	public static HistorySearchResult SearchTasksByQuerry(HttpServletRequest request, String taskDefId, String processTaskType, String taskName,
	        String taskStatus, String taskUser, String taskStart,
	        String taskFinish, String taskStart2, String taskFinish2,
	        String taskDadline, String useProcessValues, String procType,
	        String procName, String procStatus, String procDescr,
	        String procInitiator, String onlyActiveTask, String onlyLoggedUserTask, int limit, int offset, int iSortOrderType,
			String sSortColumnName) {
		Vector<Integer> countQuery = new Vector<Integer>();
		return SearchTasksByQuerry(request, taskDefId, processTaskType, taskName, taskStatus, taskUser, 
				taskStart, taskFinish, taskStart2, taskFinish2, taskDadline, useProcessValues, 
				procType, procName, procStatus, procDescr, procInitiator, onlyActiveTask, 
				onlyLoggedUserTask, limit, offset, iSortOrderType, sSortColumnName, countQuery);
	}
	/**
	 * Returns one page of matches, or null when the session or its "username" is missing. Before
	 * paging, the total match count is appended to the count vector. The result's size is the
	 * number of rows on this page, not the total.
	 */
	public static HistorySearchResult SearchTasksByQuerry(HttpServletRequest request, String taskDefId, String processTaskType, String taskName,
	        String taskStatus, String taskUser, String taskStart,
	        String taskFinish, String taskStart2, String taskFinish2,
	        String taskDadline, String useProcessValues, String procType,
	        String procName, String procStatus, String procDescr,
	        String procInitiator, String onlyActiveTask, String onlyLoggedUserTask, int limit, int offset, 
			int iSortOrderType,String sSortColumnName, Vector<Integer> count) {
		log.info("******************************SearchTasksByQuerry********************");
		HttpSession session = request.getSession(false);
		if (session != null)
			if (session.getAttribute("username") != null) {

				HistorySearchResult hsr = new HistorySearchResult();
				String userName = (String) session.getAttribute("username");

				ArrayList arList = new ArrayList();

				// ORDER BY is added only for a column name made of letters, digits, underscores
				// and dots. "activities.activated" passes, while "name desc" fails on its space
				// and leaves the results unsorted. A sort type other than 1 or 2 adds the column
				// without a direction.
				String sOrderBy = "";
				// 0 = no sorting, 2 = ascending, 1 = descending
				if (iSortOrderType == 0 || sSortColumnName == null
						|| !sSortColumnName.matches("[A-Za-z0-9_.]+")) {
					sOrderBy = "";
				} else {
					sOrderBy = " ORDER BY " + sSortColumnName + " ";
					if (iSortOrderType == 2) {
						sOrderBy += "ASC ";
					}
					if (iSortOrderType == 1) {
						sOrderBy += "DESC ";
					}

				}

				int sum = 0;
				boolean bUseProcessValues = false;
				boolean bOnlyActiveTask = false;
				if (onlyLoggedUserTask != null
						&& onlyLoggedUserTask.compareToIgnoreCase("true") == 0)
					taskUser = userName;

				if (onlyActiveTask != null
						&& onlyActiveTask.compareToIgnoreCase("true") == 0)
					bOnlyActiveTask = true;

				// The column aliases chosen here must match the keys registered in scalars below
				// and read from each result row.
				String sQuerry = "select distinct processdefinitions.processdefinitionid as processDefinition, processes."
				        + "name"
				        + " as processname "
				        + ", processstates."
				        + "name"
				        + " as processState, processes."
				        + "description"
				        + " as processDescription, processes."
				        + "resourcerequesterid"
				        + " as processRequester"
				        + ", activities.id as activityid, "
				        + "activities.processid, "
				        + "activities.activitydefinitionid as activitydefid, "
				        + "activitystates."
				        + "name"
				        + " as activitystate, "
				        + "activities.resourceid as activityuser "
				        + ",  activities.activated as activityActivated, "
				        + "activities.accepted as activityAccepted, "
				        + "activities.laststatetime as activityLastStateTime, "
				        + "activities.limittime as activityLimitTime, "
				        + "activities.name as activityname ";
				if (bOnlyActiveTask) {
					sQuerry += ", assignmentstable.resourceid as assignmentuser ";
				}
				log.info("useProcessValues:" + useProcessValues);
				// Unlike the count method, null here means the process filters stay off; only a
				// non-null value other than "false" turns them on.
				if (useProcessValues != null
						&& useProcessValues.compareToIgnoreCase("false") != 0)
					bUseProcessValues = true;
				sQuerry += " from activities,activitystates,processes, processstates, processdefinitions ";
				if (bOnlyActiveTask
						|| processTaskType.compareToIgnoreCase("futureTask") == 0) {
					sQuerry += ", assignmentstable";
				}
				sQuerry += " where activitystates."+NativeDatabase.getSharkObjectIdColumnName()+" = activities.state "
				        + "and processes.state = processstates."+NativeDatabase.getSharkObjectIdColumnName()+" "
				        + "and processes.id = activities.processid "
				        + "and processdefinition =  processdefinitions."+NativeDatabase.getSharkObjectIdColumnName()+" ";

				if (bOnlyActiveTask)
					sQuerry += " and assignmentstable.activityid = activities.id ";

				sQuerry = DBUtils.CreatWhereStatement(sQuerry,
				        "activities.activitydefinitionid", taskDefId, true,
				        false);

				if (processTaskType.compareToIgnoreCase("futureTask") != 0) {

					sQuerry = DBUtils.CreatWhereStatement(sQuerry,
					        "activitystates.name", taskStatus, false, false);

					if (!bOnlyActiveTask) {

						sQuerry = DBUtils.CreatWhereStatement(sQuerry,
						        "activities.resourceid", taskUser, true, false);
					} else
						sQuerry = DBUtils.CreatWhereStatementOR(sQuerry,
						        "activities.resourceid",
						        "assignmentstable.resourceid", taskUser, false);

				} else {

					sQuerry += " and (activitystates.name = 'open.running' or activitystates.name = 'open.not_running.not_started' or activitystates.name = 'open.not_running.suspended') ";

					sQuerry += " and assignmentstable.resourceid != '"
					        + toSqlLiteralContent(taskUser) + "'";
					sQuerry += " and assignmentstable.activity = activities."
					        + NativeDatabase.getSharkObjectIdColumnName();
				}
				if (taskStart.compareTo("") != 0) {
					long time = Date.parse(taskStart);
					sQuerry += " and activities.activated > '" + time + "'";
				}
				if (taskFinish.compareTo("") != 0) {
					long time = Date.parse(taskFinish);
					sQuerry += " and activities.activated < '" + time + "'";
				}
				if (taskStart2.compareTo("") != 0) {
					long time = Date.parse(taskStart2);
					sQuerry += " and activities.laststatetime > '" + time + "'";
				}
				if (taskFinish2.compareTo("") != 0) {
					long time = Date.parse(taskFinish2);
					sQuerry += " and activities.laststatetime < '" + time + "'";
				}

				if (bUseProcessValues) {
					sQuerry = DBUtils.CreatWhereStatement(sQuerry,
					        "processdefinitions.processdefinitionid", procType,
					        false, false);
					sQuerry = DBUtils.CreatWhereStatement(sQuerry,
					        "processes.name", procName, true, false);

					sQuerry = DBUtils.CreatWhereStatement(sQuerry,
					        "processstates.name", procStatus, false, false);

					sQuerry = DBUtils.CreatWhereStatement(sQuerry,
					        "processes.description", procDescr, true, false);

					sQuerry = DBUtils.CreatWhereStatement(sQuerry,
					        "processes.resourcerequesterid", procInitiator,
					        true, false);

				}

				// The count wraps the filtered statement before ORDER BY is appended, so sorting
				// never affects the total.
				String countQuery = "select count(*) as count from (" + sQuerry + ") subQuery";
				Map<String, Type> scalar = new HashMap<String, Type>();
				scalar.put("count", StandardBasicTypes.INTEGER);
				
				SimpleQuery simpleQuery = new SimpleQuery(countQuery, scalar);
				Integer cnt = (Integer) simpleQuery.uniqueResult();
				count.add(cnt);
				
				if (iSortOrderType != 0) {
					sQuerry += sOrderBy;
				}

				// Maps each alias to a Hibernate type. The three times are LONG, which is why they
				// are cast to Long below.
				Map<String, Type> scalars = new HashMap<String, Type>();
				scalars.put("activityid", StandardBasicTypes.STRING);
				scalars.put("processid", StandardBasicTypes.STRING);
				scalars.put("processname", StandardBasicTypes.STRING);
				scalars.put("processDefinition", StandardBasicTypes.STRING);
				scalars.put("processState", StandardBasicTypes.STRING);
				scalars.put("processDescription", StandardBasicTypes.STRING);
				scalars.put("processRequester", StandardBasicTypes.STRING);
				scalars.put("activitydefid", StandardBasicTypes.STRING);
				scalars.put("activityuser", StandardBasicTypes.STRING);
				scalars.put("activityname", StandardBasicTypes.STRING);
				if (bOnlyActiveTask) {
					// Registered only in active-only mode, because only then does the select list
					// include this alias.
					scalars.put("assignmentuser", StandardBasicTypes.STRING);
				}
				scalars.put("activitystate", StandardBasicTypes.STRING);
				scalars.put("activityActivated", StandardBasicTypes.LONG);
				scalars.put("activityLastStateTime", StandardBasicTypes.LONG);
				scalars.put("activityAccepted", StandardBasicTypes.LONG);
				
				simpleQuery = new SimpleQuery(sQuerry, scalars);
				
				// Hibernate skips offset rows and returns at most limit rows.
				List<Map<String, Object>> resultList = simpleQuery.list(offset, limit);
				
				HistoryVariable searchTaskVariable;
				
				I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
				for (Map<String, Object> resultRow : resultList) {
					String activityid = (String) resultRow.get("activityid");
					String processid = (String) resultRow.get("processid");
					String processname = (String) resultRow.get("processname");
					String processDefId =  (String) resultRow.get("processDefinition");
					String processState =  (String) resultRow.get("processState");
					String processDescr =  (String) resultRow.get("processDescription");
					String processRequester =  (String) resultRow.get("processRequester");
					
					String activityname = (String) resultRow.get("activityname");
					
					String activityuser =  (String) resultRow.get("activityuser");
					// In active-only mode the assignment's user replaces the activity's resource
					// as the shown user.
					if (bOnlyActiveTask) {
						activityuser = (String) resultRow.get("assignmentuser");
					}
					
					String activitystate =  (String) resultRow.get("activitystate");
					
					// Unboxing requires these columns to be non-null on every returned row.
					long activityActivated = ((Long) resultRow.get("activityActivated")).longValue();
					long activityLastStateTime =  ((Long) resultRow.get("activityLastStateTime")).longValue();
					long activityAccepted =  ((Long) resultRow.get("activityAccepted")).longValue();
					
					
					// The process name is localized through LanguageUtils before it is stored, so
					// getProcname returns the localized text for search results.
					searchTaskVariable = new HistoryVariable(processid, activityid, activityname,
					        LanguageUtils.getProcessName(xpdl, processname, processDefId), activityuser, activityActivated,
					        activityAccepted, activityLastStateTime, activitystate);
	                
	                searchTaskVariable.request = request;

					// A null user becomes "" so the comparison below cannot fail, and such rows
					// can never be executed by the session user.
					if (activityuser == null)
						activityuser = "";
					if (activityuser.compareTo(userName) == 0 && activitystate.startsWith("open"))
						searchTaskVariable.setBCanUserExecute(true);

					// Looks up the XPDL package for each row. The definition name stays "" when
					// the package has no such workflow process.
					org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager()
					        .getPackageByProcessDefinitionId(processDefId);

					WorkflowProcess wp = pack
					        .getWorkflowProcess(processDefId);

					String sProcDefName = "";
					if (wp != null)
						sProcDefName = wp.getName();

					searchTaskVariable.setProcessDefName(sProcDefName);
					searchTaskVariable.setProcessDefId(processDefId);
					searchTaskVariable.setProcessDescr(processDescr);
					searchTaskVariable.setProcessRequester(processRequester);
					searchTaskVariable.setProcessState(processState);

					arList.add(searchTaskVariable);
				}
				// Stores the page's row count; the total is the value placed in count earlier.
				hsr.setSize(resultList.size());
				hsr.setResults(arList);
				return hsr;

			}
		return null;
	}

	public String getActivityAccepted() {
		return activityAccepted;
	}

	public void setActivityAccepted(String activityAccepted) {
		this.activityAccepted = activityAccepted;
	}

	public String getActivityActivated() {
		return activityActivated;
	}

	public void setActivityActivated(String activityActivated) {
		this.activityActivated = activityActivated;
	}

	public String getActivityLastStateTime() {
		return activityLastStateTime;
	}

	public void setActivityLastStateTime(String activityLastStateTime) {
		this.activityLastStateTime = activityLastStateTime;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getProcessDescr() {
		return processDescr;
	}

	public void setProcessDescr(String processDescr) {
		this.processDescr = processDescr;
	}

	public String getProcessRequester() {
		return processRequester;
	}

	public void setProcessRequester(String processRequester) {
		this.processRequester = processRequester;
	}

	

	/**
	 * Returns the stored raw state translated through LanguageUtils with the process flag set.
	 */
	public String getProcessState() {

		return LanguageUtils.changeStateName(processState, true);
	}

	public void setProcessState(String processState) {
		this.processState = processState;
	}

	public String getProcessDefName() {
		return processDefName;
	}

	public void setProcessDefName(String processDefName) {
		this.processDefName = processDefName;
	}

	/**
	 * Reloads the process history, including system tasks, and counts distinct activity keys
	 * against the number of activities defined in the workflow process. Integer division
	 * truncates, so 3 distinct of 8 defined gives 300 / 8 = 37, returned as "37%". processState
	 * must be set, since startsWith is called on it.
	 */
	public String getRealizationPercent() {
		HistoryVariable[] activitiesHistory = this.getProcessHistory(procid);
		HashMap hmAct = new HashMap();
		int iCurLength = activitiesHistory.length;
		for (int i = 0; i < iCurLength; i++) {
			try {
				// The map acts as a set, so several history rows with the same key count once.
				hmAct.put(activitiesHistory[i].getActivityKey(), "OK");
			} catch (BaseException e) {
				log.error(e.getMessage(), e);
			}
		}
		iCurLength = hmAct.size();
		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager()
		        .getPackageByProcessId(procid);
		WorkflowProcess wp = pack
		        .getWorkflowProcess(processDefId);
		int iAllActivities = wp.getActivities().size();
		// A closed process reports "100%" whatever the counts; this check runs before the
		// division.
		if (this.processState.startsWith("closed"))
			return "100%";

		return ((iCurLength * 100) / iAllActivities) + "%";

	}

	public boolean isBCanUserExecute() {

		return bCanUserExecute;
	}

	public void setBCanUserExecute(boolean canUserExecute) {
		bCanUserExecute = canUserExecute;
	}


	public String getActivityDefId() {
		return activityDefId;
	}

	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}

	public WfActivity getWfActivity() {
		return wfActivity;
	}

    /**
     * Unlike getActivityState, it parses the stored state as an integer for the numeric overload,
     * so a non-numeric state throws NumberFormatException.
     */
    public String getViewState() {
        return LanguageUtils.changeStateName(Integer.parseInt(state), false);
    }

	public String getActid() {
		return actid;
	}

	public String getProcid() {
		return procid;
	}

	public String getActname() {
		return actname;
	}

	public String getProcname() {
		return procname;
	}

	public String getUser() {
		return user;
	}

	public String getState() {
		return state;
	}

	public long getActstarttime() {
		return actstarttime;
	}

	public long getActendtime() {
		return actendtime;
	}

	public long getActlaststatetime() {
		return actlaststatetime;
	}

	public boolean isBQuerry() {
		return bQuerry;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setWfActivity(WfActivity wfActivity) {
		this.wfActivity = wfActivity;
	}

	public void setActid(String actid) {
		this.actid = actid;
	}

	public void setProcid(String procid) {
		this.procid = procid;
	}

	public void setActname(String actname) {
		this.actname = actname;
	}

	public void setProcname(String procname) {
		this.procname = procname;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setActstarttime(long actstarttime) {
		this.actstarttime = actstarttime;
	}

	public void setActendtime(long actendtime) {
		this.actendtime = actendtime;
	}

	public void setActlaststatetime(long actlaststatetime) {
		this.actlaststatetime = actlaststatetime;
	}

	public boolean isSubflow() {
		return isSubflow;
	}

	public void setSubflow(boolean isSubflow) {
		this.isSubflow = isSubflow;
	}

	public String getSubflowProcessId() {
		return subflowProcessId;
	}

	public void setSubflowProcessId(String subflowProcessId) {
		this.subflowProcessId = subflowProcessId;
	}

	/**
	 * Changing this flag switches the source of most getters between the stored fields and the
	 * live activity.
	 */
	public void setBQuerry(boolean querry) {
	    bQuerry = querry;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public I18Nxpdl getXpdl() {
		return xpdl;
	}
	
	public void setXpdl(I18Nxpdl xpdl) {
		this.xpdl = xpdl;
	}
	
	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal; for example, a'b
	 * becomes a''b. A null input returns null, which string concatenation then writes as "null".
	 */
	private static String toSqlLiteralContent(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

	/**
	 * During a simulation the id is returned unchanged. Otherwise the full name comes from the
	 * cached user map, and the id itself is returned when the user is missing, the name is blank,
	 * or the lookup throws, which is logged as a warning.
	 */
	private static String getRealUserName(String sUserName) {
		if (SimulationUtils.isInSimulation()) {
			return sUserName;
		}
		try {
			UserInfo user = SpringContext.getBean(UserInfoCache.class).get().get(sUserName);
			if (user == null || StringUtils.isBlank(user.getFullName())) {
				return sUserName;
			}
			return user.getFullName();
		} catch (Exception e) {
			log.warn("Błąd pobierania pełnej nazwy użytkownika:" + e.getMessage());
		}
		return sUserName;
	}
	
	/**
	 * Builds the note added after a user name: "" for a null or empty list. Otherwise each
	 * delegation's transfer-type short name is followed by the resolved delegate, the entries are
	 * joined by ", ", and the whole is wrapped in " (" and ")".
	 */
	private static String getDelegationInfo(List<DelegatedActivity> delegations) {
		if (CollectionUtils.isEmpty(delegations)) {
			return "";
		}
		String delegationsString = delegations.stream()
			.map(delegation -> {
				String delegatedUser = getRealUserName(delegation.getUserId());
				// The short name and the user name are joined with no separator between them.
				return delegation.getTransferType().getTanslatedShortName() + delegatedUser;
			})
			.collect(Collectors.joining(", "));
		return " (" + delegationsString + ")";
	}
}
