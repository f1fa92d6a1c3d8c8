/*
 * Wraps one workflow assignment for display and works in one of two modes chosen by the
 * constructor. In live mode it holds a Shark WfAssignment and reads activity and process data from
 * the engine on demand, caching the WfActivity and WfProcess it fetches. In query mode it holds
 * plain values, such as a database row loaded by getWfAssignmentByQuerr, and most getters return
 * those values directly. The bQuerry flag, fixed at construction, picks the branch each getter
 * takes. The localized getters build XPDL keys from the process and activity definition ids and
 * resolve them through an I18Nxpdl bound to the Spring locale current at construction.
 */
package com.talrarex.util;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfEventAudit;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.common.DeadlineInfo;
import org.springframework.context.i18n.LocaleContextHolder;

public class StrutsWfAssignment {

	/**
	 * Resolves localized process and activity texts by XPDL key; it is built from the current
	 * locale in every constructor and can be swapped through setXpdl.
	 */
	private I18Nxpdl xpdl;
	
	public static Logger log = Logger.getLogger(StrutsWfAssignment.class);
	private WfAssignment wfAssignment; 
	/**
	 * These four display values are only read and written through their plain accessors; no other
	 * method in the class sets them.
	 */
	public String procesNameVal;
	public String processDescrVal;
	public String activityNameVal;
	public String activityStartTimeVal;
	/**
	 * Lazily filled caches: they stay null until a getter first loads them, and later calls reuse
	 * the same engine objects.
	 */
	private WfActivity wfActivity = null;
	private WfProcess wfProcess = null;
	
	/**
	 * Query-mode values, set only by the two value constructors; the live-mode constructor leaves
	 * them null or 0.
	 */
	public  String procid;
	public  String activid;
	public  String procname;
	public  String procdescr;
	public  long procpriority;
	public  String procCreator;
	public  String actname;
	public long actstarttime;
	public  long actendtime;
	public  long actlaststatetime;
	public  long actlimittime;
	public  String actstate;
	
	public String sUserName;
	public String sPassword;
	// true when the data comes from query values instead of a live assignment
	private boolean bQuerry = false;
	
	/**
	 * Live mode makes no engine call here; the activity and process are fetched later, on first
	 * use.
	 */
	public StrutsWfAssignment( WfAssignment wfa) {
		
		this.wfAssignment = wfa;
		bQuerry = false;
		this.xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		
	}
	
	/**
	 * This shorter query-mode constructor leaves procpriority, procCreator, actendtime,
	 * actlaststatetime, actlimittime and actstate at null or 0.
	 */
	public StrutsWfAssignment(String procid,
								String activid,
								String procname,
								String procdescr,
								String actname,
								long actstarttime,
								String username,
								String password){
		
		this.procid = procid;
		this.activid = activid;
		this.sUserName = username;
		this.sPassword = password;
		this.procname = procname;
		this.procdescr = procdescr;
		this.actname = actname;
		this.actstarttime = actstarttime;
		
		
		bQuerry = true;
		
		this.xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		
	}
	
	/**
	 * Full query-mode constructor; getWfAssignmentByQuerr passes one database row through it.
	 */
	public StrutsWfAssignment( String procId,
			String activityId,
			String procname,
			String procdescr,
			long procpriority,
			String creator,
			String actname,
			long actstarttime,
			long actendtime,
			long actlaststatetime,
			long actlimittime,
			String actstate
	) {
	
		this.procid = procId;
		this.activid = activityId;
		this.procname =  procname;
		this.procdescr = procdescr;
		this.procpriority = procpriority;
		this.procCreator = creator;
		this.actname = actname;
		this.actstarttime = actstarttime;
		this.actendtime = actendtime;
		this.actlaststatetime  = actlaststatetime;
		this.actlimittime = actlimittime;
		this.actstate = actstate;
	

		bQuerry =true;
		
		this.xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
	}

	
	/**
	 * In live mode the key comes from the assignment's activity, which is cached for later
	 * getters.
	 */
	public String getActivityKey() throws BaseException  {
		
		if (!bQuerry)
		{
			if (wfActivity==null)
				wfActivity = this.wfAssignment.activity();
			
			return wfActivity.key();
		}
		else
		{
			return this.activid;
		}
	}
	
	public String getActivityName() throws Exception {
		if (!bQuerry)
		{
			if(wfActivity==null) {
				log.info("Start");
				wfActivity = this.getActivity();
				log.info("End");
			}

			return this.wfActivity.name();
		}
		else
		{
			return this.actname;
		}
	}
	
	
	
	/**
	 * The activity is loaded before the process because in live mode getProcess derives the
	 * process from the activity's container.
	 */
	public String getProcessDescr() throws Exception {
		if (!bQuerry)
		{
			if(wfActivity==null) {
				wfActivity = this.getActivity();
			}
			if(wfProcess==null) {
				wfProcess = this.getProcess();
			}	
		
			return this.wfProcess.description();
		}
		else
		{
			return this.procdescr;
		}
	}
	
	/**
	 * This getter has no mode check, so in query mode getActivity and getProcess look the objects
	 * up by procid and activid through SharkFunctions.
	 */
	public String getActivityContainerName() throws Exception {
		if(wfActivity==null) {
			wfActivity = this.getActivity();
		}
		if(wfProcess==null) {
			wfProcess = this.getProcess();
		}	
		return wfProcess.name();
		
	}
			

	public String getActivityState() throws Exception{
		if(wfActivity==null) {
			wfActivity = this.getActivity();
		}
		return wfActivity.state();
	}
	
	/**
	 * In live mode getProcess loads the activity itself if needed, so no separate activity step is
	 * required here.
	 */
	public String getProcessKey() throws Exception {
		if (!bQuerry){

			if(wfProcess==null) {
				wfProcess = this.getProcess();
			}	
		
			return wfProcess.key();
		}
		else
		{
			return this.procid;
		}
	}
	
	/**
	 * A null input gives null, and otherwise an array of the same length in live mode. A progress
	 * line is logged at every hundredth index: for 250 entries it logs I:0, I:100 and I:200.
	 */
	public static StrutsWfAssignment[] convert(WfAssignment[] collection) throws BaseException {
		
		if (collection == null) {
			return null;
		}
		
		StrutsWfAssignment[] retCollection = new StrutsWfAssignment[collection.length];

		for (int i = 0; i < collection.length; i++) {
			retCollection[i] = new StrutsWfAssignment(collection[i]);
			if(i%100==0) 
				log.info("I:"+i);
		}

		return retCollection;
	}
	
	/**
	 * Reads the cached wfActivity directly, so another getter must have loaded the activity first.
	 */
	public String getLastStateTime() throws BaseException {
	    return wfActivity.last_state_time().toString();
	  }
	
	public String getProcesName() throws Exception {
		if (!bQuerry)
		{
			if(wfActivity==null) {
				log.info("Start");
				wfActivity = this.getActivity();
				log.info("End");
			}
			if(wfProcess==null) {
				wfProcess = this.getProcess();
			}	
		
			return this.wfProcess.name();
		}
		else
		{
			return this.procname;
		}
	}
	
	/**
	 * Works out the process definition id from procid, then its package id. If the engine's
	 * process name contains the placeholder "process_name_mask", only that placeholder is replaced
	 * by the localized mask text. Otherwise the localized name of the whole definition is
	 * returned. If getProcess fails, procName stays "" and the else branch is taken.
	 */
	public String getLocalizedProcessName() {
		String procDefId = SharkFunctions.getProcessDefId(procid);
		String procName = "";
		try {
			procName = getProcess().name();
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
		}
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
		if (procName.contains("process_name_mask")) {
			String mainPart = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forProcessNameMask().getKey());
			return procName.replace("process_name_mask", mainPart);
		} else {
			return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).getKey());
		}
	}
	
	public String getLocalizedProcessDesc() {
		String procDefId = SharkFunctions.getProcessDefId(procid);
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
		return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).getKeyDesc());
	}
	
	public String getLocalizedActivityName() {
		String procDefId = SharkFunctions.getProcessDefId(procid);
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
		// The activity definition id is derived from both the process id and the activity id.
		String actDefId = SharkFunctions.getActivityDefId(procid, activid);
		return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forActivity(actDefId).getKey());
	}
	
	/**
	 * In live mode no creator is held, so the localized "n_a" message is returned.
	 */
	public String getProcessCreator() throws BaseException {
		if (bQuerry)		
			return this.procCreator;
		else		
			return MessageHelper.getMessage("n_a");
		}
	
	/**
	 * Live mode loads the process from the assignment's activity on first use.
	 */
	public String getPriority() throws BaseException {
		// In query mode the stored long is cast to int, so a priority of 3 becomes "3". In live
		// mode the process is loaded through the activity's container and then cached.
		int iPr = 0;
		if (bQuerry)		
			iPr = (int) this.procpriority;
		else {
			if (wfProcess == null) {
				if (wfActivity == null)
					wfActivity = this.wfAssignment.activity();
				wfProcess = wfActivity.container();
			}
			iPr = wfProcess.priority()	;	
		}
		Integer iPr1 =   new Integer(iPr);
		return iPr1.toString();
	}
	
	/**
	 * Query mode formats the stored epoch milliseconds. Live mode takes the first of up to 100
	 * sequence-history events and formats its timestamp with toLocaleString, which follows the JVM
	 * default locale. No events, or any exception, gives "".
	 */
	public String getActivityStartTime() throws BaseException {
		
		if (bQuerry) {

			Date date = new Date(this.actstarttime);
			// The pattern is fixed and uses the JVM default time zone, so 0 prints as the epoch in
			// that zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.format(date);
		}
		else	
		{
			try 
			{
				WfEventAudit[] wfEventAdit = wfActivity.get_sequence_history(100);
				if (wfEventAdit.length <= 0) return "";
				
				String time = wfEventAdit[0].time_stamp().getTimestamp().toLocaleString();
				
				log.info("End:getActivityStartTime");
	
				return time;
			}
			catch(Exception e2) 
			{
				log.error(e2.getMessage(),e2);
				return "";
			}
			
		}
    }
	
	
	/**
	 * Query mode parses actstate as a number and formats the last state time only when it exceeds
	 * 1000006; smaller values give "n/a". Live mode always returns an empty string.
	 */
	public String getActivityFinishTime() throws BaseException {
		
		if (bQuerry) {
			
			// A non-numeric actstate makes the Long constructor throw NumberFormatException, which
			// this method does not catch.
			long lState = new Long(this.actstate).longValue();
			log.info("State:"+this.actstate+"long:"+lState);
			if (lState > 1000006l )
			{
				Date date = new Date(this.actlaststatetime);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return sdf.format(date);
			}
			else
			{
				return "n/a";
			}
		}
		else	
		{
			
			return "";
			
		}
    }
	
	/**
	 * Same history lookup as getActivityStartTime, but it returns epoch milliseconds. It returns 0
	 * when there are no events or any exception is thrown.
	 */
	public long getActivityStartTimeLong() throws BaseException {
		try 
		{
			WfEventAudit[] wfEventAdit = wfActivity.get_sequence_history(100);
			if (wfEventAdit.length <= 0)
				return 0;
			return wfEventAdit[0].time_stamp().getTimestamp().getTime();
		}
		catch(Exception e2) 
		{
			log.error(e2.getMessage(),e2);
			return 0;
		}
	}

	/**
	 * Fetches the deadlines for this process and activity from the engine's deadline
	 * administration and formats the time limit of only the first entry. Any exception, including
	 * a failing key lookup, is logged and gives "".
	 */
	public String getDeadline() throws BaseException {
		try
		{
			String activityId = this.getActivityKey();
			String sProcKey = this.getProcessKey();
						    
		    DeadlineInfo[] dl = Shark.getInstance().getAdminInterface().getDeadlineAdministration().getDeadlineInfo(sProcKey,activityId);
		    // The first deadline must belong to this activity.
		    if (dl.length <= 0 || dl[0].actId.compareTo(activityId)!=0)
		    	return "";
		    long time = dl[0].timeLimit;

		    Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.format(date);
		}
		catch(Exception e2) 
		{
			log.error(e2.getMessage(),e2);
			return "";
		}
	}
	

	public String getActivityNameVal() {
		return this.activityNameVal;
	}

	public void setActivityNameVal(String activityNameVal) {
		this.activityNameVal = activityNameVal;
	}
	
	public String getActivityStartTimeVal() {
		return this.activityStartTimeVal;
	}

	public void setActivityStartTimeVal(String activityStartTimeVal) {
		this.activityStartTimeVal = activityStartTimeVal;
	}

	public String getProcesNameVal() {
		return this.procesNameVal;
	}

	public void setProcesNameVal(String procesNameVal) {
		this.procesNameVal = procesNameVal;
	}
	
	public String getProcessDescrVal() {
		return this.processDescrVal;
	}
	public void setProcessDescrVal(String processDescrVal) {
		this.processDescrVal = processDescrVal;
	}

	/**
	 * In live mode each call asks the assignment again and caches nothing, so callers store the
	 * result. In query mode the activity is looked up by id and also stored in wfActivity.
	 */
	public WfActivity getActivity() throws Exception
	{
		if (!bQuerry) {
			return wfAssignment.activity();	
		} else {
			WfActivity act = SharkFunctions.getWfActivity(procid,activid);
			wfActivity = act;
			return act;
		}
	}
	
	/**
	 * In live mode the process is the container of the activity, which is loaded and cached first.
	 * In query mode it is looked up by procid and stored in wfProcess.
	 */
	public WfProcess getProcess() throws Exception
	{
		if (!bQuerry)
		{
			if(wfActivity==null) {
				wfActivity = this.getActivity();
			}	
			return wfActivity.container();
		} else {
			WfProcess proc = SharkFunctions.getWfProcess(procid);
			wfProcess = proc;
			return proc;
		}
	}
	
	/**
	 * Joins processes to activities and filters on the activity id alone; procId is passed through
	 * to the result without being queried. Only the first matching row is used. It returns null
	 * when there is no connection, no row, or any exception. The statement and connection are
	 * closed in finally on every path.
	 */
	public static StrutsWfAssignment getWfAssignmentByQuerr( String procId, String activityId)
	{

		StrutsWfAssignment assignments = null;
		Connection con = null;
		PreparedStatement st = null;
		try {
			con = DBUtils.connectToDB();
			if (con != null) {
				ResultSet rs = null;
				log.info("Start querry");
				String sQuerry =  "select " +
						"processes.name as procname, " +
						"processes.description as description, " +
						"processes.priority as priority ," +
						"resourcerequesterid as creator, " +
						"activities.name as actname, " +
						"activities.activated as activated, " +
						"activities.accepted as accepted, " +
						"activities.laststatetime as laststatetime, " +
						"activities.limittime as limittime, " +
						"activities.state as actstate " +
						"from processes, " +
						"activities " +				
						"where processes.id = activities.processid " +
						" and  activities.id = ?";
				
				
				st = con.prepareStatement(sQuerry);
				// The activity id is bound as a parameter, not concatenated into the SQL text.
				st.setString(1, activityId);
				rs = st.executeQuery();
				log.info(sQuerry);
				
				
				if(rs.next()) {	
					
					String activityid = activityId;
					String procid = procId;
					String procname = rs.getString("procname");
					String procdescr = rs.getString("description");
					long procpriority =  rs.getLong("priority");
					String creator = rs.getString("creator");
					String actname = rs.getString("actname");
					// The activated column becomes the start time and the accepted column becomes
					// the end time; these are the values the query-mode time getters format.
					long actstarttime =   rs.getLong("activated");
					long actendtime =  rs.getLong("accepted");
					long actlaststatetime =  rs.getLong("laststatetime");
					long actlimittime =  rs.getLong("limittime");
					String actstate =  rs.getString("actstate");
					log.info("assgid:"+activityid+"    procid:"+procid);
				
					assignments = new StrutsWfAssignment(
						procId,
						activityId,
						procname,
						procdescr,
						procpriority,
						creator,
						actname,
						actstarttime,
						actendtime,
						actlaststatetime,
						actlimittime,
						actstate
					);

				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(),	e);
			return assignments;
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
		
		return assignments;
	}


	public I18Nxpdl getXpdl() {
		return xpdl;
	}


	public void setXpdl(I18Nxpdl xpdl) {
		this.xpdl = xpdl;
	}
	
	
	
}
