/*
 * Static helpers that drive Shark workflow instances on behalf of client code. They accept and
 * complete tasks, read and write process and activity context variables, find the activity
 * completed just before a given one, map XPDL variable types onto a small set of type names, and
 * filter stored comments by activity. Most operations come in two forms: one opens its own
 * SharkTransaction and commits, rolls back and cleans it up, and the other takes the caller's
 * transaction and only connects and disconnects the ExecutionAdministration. Each work method
 * connects as the administrator whose name and password come from the Shark properties with double
 * quotes stripped, and it disconnects in a finally block.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Holds only static methods and the shared logger, so it keeps no per-call state; each call builds
 * its own ExecutionAdministration from the Shark singleton.
 */
public class SharkClientFunctions {
	/**
	 * Shared log4j logger; each public method traces its arguments on entry, and the wrappers that
	 * swallow failures log them at error level.
	 */
	public static Logger log = Logger.getLogger(SharkClientFunctions.class);
	
	/**
	 * Accepts and completes one activity in a transaction it creates and commits itself, merging
	 * contextMap into both the process and the activity context first. It returns true on success,
	 * and on any exception it empties the Shark caches, rolls back and rethrows, so the caller
	 * never sees false.
	 */
	static public Boolean acceptTaskAndSetVariable(String processId, String activityId, String userId, Map<String, String> contextMap) throws Exception {
		log.trace("************************* acceptTaskAndSetVariable(processId="+processId+
				", activityId="+activityId+
				", userId="+userId+
				", Map<String, String>) ********************");
		
		SharkTransaction sharkTransaction = null;
        String username = null;
        String password = null;
        ExecutionAdministration ea = null;
        WfProcess currentProcess = null;
        WfActivity currentActivity = null;
        WfAssignment currentAssignment = null;
        Boolean result;
        
        try{
			// The administrator credentials are Shark properties that may carry surrounding double
			// quotes, which replaceAll removes. If either property is missing, getProperty returns
			// null and the call throws a NullPointerException, which the rollback path below
			// handles.
			username = (Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			password = (Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
			sharkTransaction = Shark.getInstance().createTransaction();
		    ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			// The connection is bound to this transaction, so every later lookup through ea and
			// SharkFunctions runs inside it and sees the same state.
			ea.connect(sharkTransaction, username, password, "KlientTestowy", null);
			currentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);
			
			Map<String, String> processContextMap = currentProcess.process_context(sharkTransaction);
			// With no activityId given, the id is taken from the process variable "ActivityId", so
			// callers can complete whatever activity the process last recorded there.
			if(activityId==null){
				activityId = processContextMap.get("ActivityId");
			}
			currentActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);
			currentAssignment = SharkFunctions.GetWfAssignment(sharkTransaction, ea, processId, activityId, userId);
			Map<String, String> activityContextMap = currentActivity.process_context(sharkTransaction);
			// An assignment that is not yet accepted is moved to "open.running" before completion;
			// an activity that is already accepted is completed from its current state.
			if (currentAssignment.get_accepted_status(sharkTransaction) == false) {
				currentActivity.change_state(sharkTransaction, "open.running");
			}
			// Entries from contextMap replace existing variables with the same key and add new
			// ones. Both maps are written back before SetActivityResult and complete, so the
			// completed activity and the next transition see the new values.
			processContextMap.putAll(contextMap);
			activityContextMap.putAll(contextMap);
			currentProcess.set_process_context(sharkTransaction, processContextMap);
			currentActivity.set_process_context(sharkTransaction, activityContextMap);
			SharkFunctions.SetActivityResult(sharkTransaction, currentActivity, activityContextMap);
			currentActivity.complete(sharkTransaction);
			// The commit is the last step of the try block, so a failure in any earlier Shark call
			// leaves nothing committed.
			sharkTransaction.commit();
			
			result = true;
        }catch (Exception e) {
   			// Each cleanup step has its own try block, so a failure in emptyCaches is logged but
   			// does not stop the rollback, and the original exception e is still the one rethrown.
   			try{
   				Shark.getInstance().emptyCaches(sharkTransaction);
   			}catch(Exception ex){
    			log.error(ex.getMessage(), ex);
    		}
   			try{
    			sharkTransaction.rollback();
    		}catch(Exception ex){
    			log.error(ex.getMessage(), ex);
    		}
   			throw e;
		} finally {
			// Disconnecting before ClearSharkTransaction keeps the connection from outliving the
			// transaction. An exception from either step is rethrown from the finally block and
			// replaces any exception already in flight.
			try{
				if (sharkTransaction != null && ea != null)
				{
					ea.disconnect(sharkTransaction);
				}
			}catch(Exception e){
				throw e;
			}
			try{
				if (sharkTransaction != null)
				{
					SharkFunctions.ClearSharkTransaction(sharkTransaction);
				}
			}catch(Exception e){
				throw e;
			}
		}
		
		return result;
	}
	
	/**
	 * Same acceptance flow as the overload above, but inside the caller's transaction, which it
	 * neither commits nor rolls back. Here activityId is used as given, with no lookup of
	 * "ActivityId", and taskId appears only in the trace line.
	 */
	static public Boolean acceptTaskAndSetVariable(SharkTransaction sharkTransaction, String processId, String activityId, String userId, Map<String, String> contextMap, String taskId) throws Exception {
		log.trace("************************* acceptTaskAndSetVariable(SharkTransaction, processId="+processId+
				", activityId="+activityId+
				", userId="+userId+
				", Map<String, String>, taskId="+taskId+") ********************");
		
        String username = null;
        String password = null;
        ExecutionAdministration ea = null;
        WfProcess currentProcess = null;
        WfActivity currentActivity = null;
        WfAssignment currentAssignment = null;
        Boolean result;
        
        try{
			username = (Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			password = (Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
		    ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(sharkTransaction, username, password, "KlientTestowy", null);
			currentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);
			
			Map<String, String> processContextMap = currentProcess.process_context(sharkTransaction);
			currentActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);
			currentAssignment = SharkFunctions.GetWfAssignment(sharkTransaction, ea, processId, activityId, userId);
			Map<String, String> activityContextMap = currentActivity.process_context(sharkTransaction);
			if (currentAssignment.get_accepted_status(sharkTransaction) == false) {
				currentActivity.change_state(sharkTransaction, "open.running");
			}

			// Only the process context receives the entries from contextMap here; the activity
			// context is read and then written back before the result is set.
			processContextMap.putAll(contextMap);
			currentProcess.set_process_context(sharkTransaction, processContextMap);
			currentActivity.set_process_context(sharkTransaction, activityContextMap);
			SharkFunctions.SetActivityResult(sharkTransaction, currentActivity, activityContextMap);
			// Completion stays uncommitted until the caller commits sharkTransaction; if the
			// caller rolls back, the acceptance and the context changes are undone together.
			currentActivity.complete(sharkTransaction);
			
			result = true;
        }catch (Exception e) {
        	throw e;
		} finally {
			try{
				if (sharkTransaction != null && ea != null)
				{
					ea.disconnect(sharkTransaction);
				}
			}catch(Exception e){
				throw e;
			}
		}
		
		return result;
	}
	
	/**
	 * Wrapper that runs the transaction-taking overload in a new transaction and commits it. A
	 * CUFException is rethrown with no cache emptying or rollback, while any other exception
	 * empties the caches and rolls back before it is rethrown.
	 */
	static public boolean acceptNotRunningNotStartedTask(String processId, String activityId, Map<String, Object> contextMap) throws CUFException, Exception {
		log.trace("************************* acceptTaskAndSetVariable(processId="+processId+
				", activityId="+activityId+
				", Map<String, Object>) ********************");
		boolean bStatus = false;
        SharkTransaction st = null;
        try{
        	// The transaction is created inside the try block, so st can still be null in the
        	// handlers below; the null checks guard that case.
        	st = Shark.getInstance().createTransaction();
     		bStatus = acceptNotRunningNotStartedTask(st, processId, activityId, contextMap);
        	st.commit();
        } catch (CUFException ex) {
        	throw ex;
        } catch (Exception ex) {
            // Unlike the first overload, an exception from emptyCaches or rollback is rethrown
            // here and replaces the original exception ex.
            try {
                if (st != null) {
                	Shark.getInstance().emptyCaches(st);
                }
            } catch (Exception e) {
                throw e;
            }

            try {
                if (st != null) {
                	st.rollback();
                }
            } catch (Exception e) {
                throw e;
            }
            throw ex;
        } finally {
            // ClearSharkTransaction runs on every path: after commit, after rollback and when a
            // CUFException passes through.
            try {
                if (st != null) {
                	SharkFunctions.ClearSharkTransaction(st);
                }
            } catch (Exception ex) {
                throw ex;
            }
        }
        return bStatus;
	}
	
	/**
	 * Takes over an activity that no one has started: it reassigns the first assignment to a
	 * designated resource, runs and completes the activity with contextMap merged in, and returns
	 * true. If the activity is not in "open.not_running.not_started", the method throws a
	 * CUFException. It also throws one when the activity has no assignments, or when the
	 * designated resource already holds one of them.
	 */
	static public boolean acceptNotRunningNotStartedTask(SharkTransaction sharkTransaction, String processId, String activityId, Map<String, Object> contextMap) throws CUFException, Exception {
		log.trace("************************* acceptTaskAndSetVariable(SharkTransaction, processId="+processId+
				", activityId="+activityId+
				", Map<String, Object>) ********************");
		
        String username = null;
        String password = null;
        String resourceUsername = null;
        ExecutionAdministration ea = null;
        WfProcess currentProcess = null;
        WfActivity currentActivity = null;
        WfResource wfResource = null;
        List<String> assignees = new ArrayList<>();
        boolean accepted;
        
        try{
			username = (Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			password = (Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
			// The designated resource name comes from the BUFOR_USERNAME system parameter with
			// quotes stripped. When that parameter is null or empty, the administrator username is
			// used instead.
			resourceUsername = SystemProperties.getString(DefinedSystemParameter.BUFOR_USERNAME);
			if (Tools.isNullOrEmpty(resourceUsername)) {
				resourceUsername = username;
            } else {
            	resourceUsername = resourceUsername.replaceAll("[\"]", "");
            }

		    ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(sharkTransaction, username, password, "KlientTestowy", null);
			currentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);
			
			@SuppressWarnings("rawtypes")
			Map<String, Object> processContextMap = currentProcess.process_context(sharkTransaction);
			currentActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);
			
			// If the designated resource does not exist in Shark, the method falls back to the
			// administrator's resource and also resets resourceUsername, so the assignee check
			// below compares against the resource actually used. If neither resource exists, it
			// throws a plain Exception.
			wfResource = ea.getResource(sharkTransaction, resourceUsername);
			if (wfResource == null) {
				resourceUsername = username;
				wfResource = ea.getResource(sharkTransaction, username);
				if (wfResource == null) {
					throw new Exception("Nie mozna zaakceptowac zadania. Brak mozliwosci przypisania zadania przed akceptacja");
				}
			}
			
			// The state check comes before any change, so an activity already picked up elsewhere
			// fails with a CUFException and nothing is modified.
			String actualState = currentActivity.state(sharkTransaction);
			if (actualState.compareTo("open.not_running.not_started") != 0) {
				throw new CUFException("Wybrane zadanie zosta\u0142o ju\u017c podj\u0119te przez innego u\u017cytkownika");
			}
			
			// Argument 0 is passed as the maximum number of assignments to return.
			WfAssignment[] wfAssignments = currentActivity.get_sequence_assignment(sharkTransaction, 0);
			if (wfAssignments == null || wfAssignments.length == 0) {
				throw new CUFException("Nie mo\u017cna cofn\u0105\u0107 zadania.");
			}
			
			// Collects the resource key of every current assignee, for example ["jan", "anna"],
			// for the membership test that follows.
			for (WfAssignment wfAssignment : wfAssignments) {
				String assignee = wfAssignment.assignee(sharkTransaction).resource_key(sharkTransaction);
				assignees.add(assignee);
			}
			// If the designated resource already holds an assignment, for example if
			// resourceUsername is "anna" in the list above, the call fails with a CUFException
			// before the assignee is changed.
			if (assignees.contains(resourceUsername)) {
				throw new CUFException("Nie mo\u017cna cofn\u0105\u0107 zadania.");
			}
			
			// Only the first assignment is reassigned; any other assignments stay as they are.
			WfAssignment wfAssignment = wfAssignments[0];
			wfAssignment.set_assignee(sharkTransaction, wfResource);
			// The activity must be reassigned and set running before complete() is called; the
			// context writes in between happen while it is running.
			currentActivity.change_state(sharkTransaction, "open.running");
			Map<String, Object> activityContextMap = currentActivity.process_context(sharkTransaction);
			processContextMap.putAll(contextMap);
			activityContextMap.putAll(contextMap);
			currentProcess.set_process_context(sharkTransaction, processContextMap);
			currentActivity.set_process_context(sharkTransaction, activityContextMap);
			SharkFunctions.SetActivityResult(sharkTransaction, currentActivity, activityContextMap);
			// Nothing is committed here; the caller's transaction decides whether the reassignment
			// and completion persist.
			currentActivity.complete(sharkTransaction);
			
			accepted = true;
        } catch (CUFException e) {
        	// Both catch blocks rethrow unchanged, so the only local cleanup is the disconnect in
        	// the finally block.
        	throw e;
        } catch (Exception e) {
        	throw e;
		} finally {
			try{
				if (sharkTransaction != null && ea != null) {
					ea.disconnect(sharkTransaction);
				}
			}catch(Exception e){
				throw e;
			}
		}
		
		return accepted;
	}
	
	/**
	 * Metoda dokonuje zmiany wartosci zmiennej
	 *
	 * @param sharkTransaction Identyfikator transakcji
	 * @param processId ID uruchomionego procesu
	 * @param activityId ID zadania
	 * @param contextMap mapa zawierajaca wartosc zmiennej
	 * @param variableName nazwa zmiennej
	 * @return zwraca true jesli operacja sie powiodla
	 */
	
	static public Boolean setVariable(SharkTransaction sharkTransaction, String processId, String activityId, Map<String, String> contextMap, String variableName) throws Exception {
		// Copies one entry, contextMap.get(variableName), into the process context and writes that
		// whole process map to both the process and the activity, inside the caller's transaction
		// and without committing.
		log.trace("************************* setVariable(SharkTransaction, processId="+processId+
				", activityId="+activityId+
				", Map<String, String>, variableName="+variableName+") ********************");
		
		String username = null;
		String password = null;
		ExecutionAdministration ea = null;
		WfProcess currentProcess = null;
		WfActivity currentActivity = null;
		Boolean result;

		try{
			username = (Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			password = (Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(sharkTransaction, username, password, "KlientTestowy", null);
			currentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);

			Map<String, String> processContextMap = currentProcess.process_context(sharkTransaction);
			currentActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);
			// The activity context returned by this call is not used; the activity receives the
			// process map instead.
			currentActivity.process_context(sharkTransaction);
			// When contextMap has no entry for variableName, get returns null, and that null is
			// what gets written under variableName.
			String value = contextMap.get(variableName);
			processContextMap.put(variableName, value);
			currentProcess.set_process_context(sharkTransaction, processContextMap);
			currentActivity.set_process_context(sharkTransaction, processContextMap);

			result = true;
		}catch (Exception e) {
			throw e;
		} finally {
			try{
				if (sharkTransaction != null && ea != null)
				{
					ea.disconnect(sharkTransaction);
				}
			}catch(Exception e){
				throw e;
			}
		}

		return result;
	}
	
	/**
	 * Metoda dokonuje zmiany wartosci zmiennej
	 *
	 * @param processId ID uruchomionego procesu
	 * @param activityId ID zadania
	 * @param contextMap mapa zawierajaca wartosc zmiennej
	 * @param variableName nazwa zmiennej
	 * @return zwraca true jesli operacja sie powiodla
	 */
	
	static public Boolean setVariable(String processId, String activityId, Map<String, String> contextMap, String variableName) throws Exception {
		// Same single-variable update as the overload above, but in its own transaction. A null
		// activityId is replaced by the process variable "ActivityId", and any exception empties
		// the caches, rolls back and is rethrown.
		log.trace("************************* setVariable(processId="+processId+
				", activityId="+activityId+
				", Map<String, String>, variableName="+variableName+") ********************");
		
		SharkTransaction sharkTransaction = null;
		String username = null;
		String password = null;
		ExecutionAdministration ea = null;
		WfProcess currentProcess = null;
		WfActivity currentActivity = null;
		Boolean result;

		try{
			username = (Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			password = (Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
			sharkTransaction = Shark.getInstance().createTransaction();
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(sharkTransaction, username, password, "KlientTestowy", null);
			currentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);

			Map<String, String> processContextMap = currentProcess.process_context(sharkTransaction);
			if(activityId==null){
				activityId = processContextMap.get("ActivityId");
			}
			currentActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);
			currentActivity.process_context(sharkTransaction);
			String value = contextMap.get(variableName);
			processContextMap.put(variableName, value);
			currentProcess.set_process_context(sharkTransaction, processContextMap);
			currentActivity.set_process_context(sharkTransaction, processContextMap);

			// The commit comes after both context writes, so a failure in either one leaves both
			// unchanged.
			sharkTransaction.commit();
			result = true;
		}catch (Exception e) {
			try{
				Shark.getInstance().emptyCaches(sharkTransaction);
			}catch(Exception ex){
				log.error(ex.getMessage(), ex);
			}
			try{
				sharkTransaction.rollback();
			}catch(Exception ex){
				log.error(ex.getMessage(), ex);
			}
			throw e;
		} finally {
			try{
				if (sharkTransaction != null && ea != null)
				{
					ea.disconnect(sharkTransaction);
				}
			}catch(Exception e){
				throw e;
			}
			try{
				if (sharkTransaction != null)
				{
					SharkFunctions.ClearSharkTransaction(sharkTransaction);
				}
			}catch(Exception e){
				throw e;
			}
		}

		return result;
	}
//=================================================================================================================================
/**
 * 
 * @param sProcessId ID uruchomionego procesu
 * @param processCtx Processcontext
 * @return zwraca true jesli operacja sie powiodla
 */
	@SuppressWarnings("rawtypes")
	public static boolean setProcessContextMap(String sProcessId, Map processCtx)
	{
		// Writes a whole process context in a new transaction. Every Throwable is caught and
		// logged and the method returns false, so callers learn about failure only from the return
		// value.
		log.trace("************************* setProcessContextMap(sProcessId="+sProcessId+
				", Map) ********************");
		boolean status = false;
		SharkTransaction st = null;
		try{
			st = org.enhydra.shark.Shark.getInstance().createTransaction();

			// status stays true only if the inner call returns and the commit also succeeds; a
			// failed commit lands in the catch block, which resets it to false.
			status = setProcessContextMap(st, sProcessId, processCtx);

			st.commit();
		}catch(Throwable t){
			log.error( t.getMessage(), t);
			status = false;
			try{
				org.enhydra.shark.Shark.getInstance().emptyCaches(st);
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
			try{
				st.rollback();
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
		}finally{
			try{
				// Finishes the transaction with unlockProcesses followed by release, where the
				// throwing wrappers use ClearSharkTransaction instead. Each step is logged and
				// ignored on failure, so cleanup errors never change the returned status.
				org.enhydra.shark.Shark.getInstance().unlockProcesses(st);
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
			
			try{
				st.release();
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
		}
		return status;
	}
//---------------------------------------------------------------------------------------------------------------------	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static boolean setProcessContextMap(SharkTransaction st, String sProcessId, Map processCtx) throws Exception
	{
		// Writes processCtx to the process through SharkFunctions.SetProcessContext and then saves
		// the same values to the application database, both in the caller's transaction. It
		// returns true when both steps finish; exceptions propagate after the disconnect.
		log.trace("************************* setProcessContextMap(SharkTransaction, sProcessId="+sProcessId+
				", Map) ********************");
		boolean status = false;
		ExecutionAdministration ea = null;
		try {			
			String username = (org.enhydra.shark.Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			String password = (org.enhydra.shark.Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
			ea = org.enhydra.shark.Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(st, username, password, "KlientTestowy", null);
			
			WfProcess wfProcess = ea.getProcess(st, sProcessId);	
			SharkFunctions.SetProcessContext(st, wfProcess, processCtx);
			
			//DB Management
			DBManagement dbm = new DBManagement();
			// The package definition of the process is looked up so that DBManagement can save the
			// values against the process definition. The database save runs after the Shark write,
			// so an exception in it propagates and the caller's rollback can undo both writes.
			org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(st, wfProcess);
			dbm.SaveVariableValuesToDB(st, pack, wfProcess, processCtx);
			
			status = true;
		} finally {
			try
			{
				if (st != null && ea != null)
				{
					ea.disconnect(st);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		return status;
    }
//=================================================================================================================================
    /**
     * 
     * @param sProcessId ID uruchomionego procesu
     * @return zwraca ContextMap
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map<String, Object> getProcessContextMap(String sProcessId)
    {
    	// Reads the process context in a new transaction. On any Throwable it logs, empties the
    	// caches and rolls back, then returns null, so a null result means the read failed.
    	log.trace("************************* getProcessContextMap(sProcessId="+sProcessId+") ********************");
		SharkTransaction st = null;
		Map mapa = null;
		try{
			st = org.enhydra.shark.Shark.getInstance().createTransaction();
			mapa = getProcessContextMap(st, sProcessId);			
			st.commit();
		}catch(Throwable t){
			log.error( t.getMessage(), t);
			try{
				org.enhydra.shark.Shark.getInstance().emptyCaches(st);
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
			try{
				st.rollback();
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
		}finally{
			try{
				org.enhydra.shark.Shark.getInstance().unlockProcesses(st);
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
			
			try{
				st.release();
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
		}
		return mapa;
    }
//---------------------------------------------------------------------------------------------------------------------
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map<String, Object> getProcessContextMap(SharkTransaction st, String sProcessId) throws Exception
    {    
    	// Reads the context through SharkFunctions.GetProcessContext in the caller's transaction,
    	// after looking up the process by id through the administration interface.
    	log.trace("************************* getProcessContextMap(SharkTransaction, sProcessId="+sProcessId+") ********************");
    	Map<String, Object> mapa = null;
    	ExecutionAdministration ea = null;
		try {			
			String username = (org.enhydra.shark.Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			String password = (org.enhydra.shark.Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
			ea = org.enhydra.shark.Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(st, username, password, "KlientTestowy", null);
			
			WfProcess wfProcess = ea.getProcess(st, sProcessId);	
			mapa = SharkFunctions.GetProcessContext(st, wfProcess);
			
		} finally {
			try
			{	
				if (st != null && ea != null)
				{
					ea.disconnect(st);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		return mapa;
    }
//=================================================================================================================================
    /**
     * 
     * @param sProcessId ID uruchomionego procesu
     * @param sActivityId ID uruchomionego zadania
     * @return zwraca ActivityContextMap
     */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map getActivityContextMap(String sProcessId, String sActivityId)
    {
		// Reads an activity's context in a new transaction; as with the process variant, every
		// failure is logged and turned into a null result.
		log.trace("************************* getActivityContextMap(sProcessId="+sProcessId+
				", sActivityId="+sActivityId+") ********************");
		Map mapa = null;
		SharkTransaction st = null;
		try{
			st = org.enhydra.shark.Shark.getInstance().createTransaction();
			mapa = getActivityContextMap(st, sProcessId, sActivityId);
			st.commit();
		}catch(Throwable t){
			log.error( t.getMessage(), t);
			try{
				org.enhydra.shark.Shark.getInstance().emptyCaches(st);
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
			try{
				st.rollback();
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
		}finally{
			try{
				org.enhydra.shark.Shark.getInstance().unlockProcesses(st);
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
			
			try{
				st.release();
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
		}
		return mapa;
    }
    
//-------------------------------------------------------------------------------------------------------------
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map getActivityContextMap(SharkTransaction st, String		sProcessId, String sActivityId) throws Exception
    {    
		log.trace("************************* getActivityContextMap(SharkTransaction, sProcessId="+sProcessId+
				", sActivityId="+sActivityId+") ********************");
		Map mapa = null;
		ExecutionAdministration ea = null;
		try {			
			String username = (org.enhydra.shark.Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			String password = (org.enhydra.shark.Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
			ea = org.enhydra.shark.Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(st, username, password, "KlientTestowy", null);
			
			// The activity is looked up by both process id and activity id through ea, inside the
			// caller's transaction.
			WfActivity wfActivity = ea.getActivity(st, sProcessId, sActivityId);
			mapa = SharkFunctions.GetActivityContext(st, wfActivity);
			
		} finally {
			try
			{	
				if (st != null && ea != null)
				{
					ea.disconnect(st);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		return mapa;
    }

	
//=================================================================================================================================
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static boolean setActivityContextMap(String sProcessId, String sActivityId, Map activityCtx)
    {
		// Replaces an activity's context in a new transaction and returns false after logging any
		// Throwable, including a failed commit.
		log.trace("************************* setActivityContextMap(sProcessId="+sProcessId+
				", sActivityId="+sActivityId+", Map) ********************");
		boolean status = false;
		SharkTransaction st = null;
		try{
			st = org.enhydra.shark.Shark.getInstance().createTransaction();
			status = setActivityContextMap(st, sProcessId, sActivityId, activityCtx);
			st.commit();
		}catch(Throwable t){
			log.error( t.getMessage(), t);
			status = false;
			try{
				org.enhydra.shark.Shark.getInstance().emptyCaches(st);
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
			try{
				st.rollback();
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
		}finally{
			try{
				org.enhydra.shark.Shark.getInstance().unlockProcesses(st);
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
			
			try{
				st.release();
			}catch(Exception e){
				log.error( e.getMessage(), e);
			}
		}
		return status;
    }
//-------------------------------------------------------------------------------------------------------------
	@SuppressWarnings({ "unused", "rawtypes" })
	public static boolean setActivityContextMap(SharkTransaction st, String sProcessId, String sActivityId, Map activityCtx) throws Exception
    {
		// Writes activityCtx directly to the activity with set_process_context. Unlike
		// setProcessContextMap, it does not save the values to the database.
		log.trace("************************* setActivityContextMap(SharkTransaction, sProcessId="+sProcessId+
				", sActivityId="+sActivityId+", Map) ********************");
    	boolean status = false;
    	ExecutionAdministration ea = null;
		try {			
			String username = (org.enhydra.shark.Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			String password = (org.enhydra.shark.Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
			ea = org.enhydra.shark.Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(st, username, password, "KlientTestowy", null);
			
			WfActivity wfActivity = ea.getActivity(st, sProcessId, sActivityId);	
			wfActivity.set_process_context(st, activityCtx);
			
			status = true;
		} finally {
			try
			{
				if (st != null && ea != null)
				{
					ea.disconnect(st);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
		}
    	
    	return status;
    }
//=================================================================================================================================
	
	public static WfActivity getPreviousActivity(SharkTransaction sharkTransaction, String sProcessId, String sActivityId) throws Exception {
		
		// Returns the completed activity whose last state time is the latest one before the given
		// activity's last state time; ties go to the activity created later. It connects in the
		// caller's transaction and returns null when there is none.
		ExecutionAdministration ea = null;
		String username = (Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
		String password = (Shark.getInstance()).getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
		ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		//connecting to shark
		ea.connect(sharkTransaction, username, password, "KlientTestowy", null);
		     
		WfActivity latestActivity = null;
		try{
		WfProcess wfProcess = SharkFunctions.getWfProcess(sharkTransaction, sProcessId);
		WfActivity wfActivity = SharkFunctions.getWfActivity(sharkTransaction, sProcessId, sActivityId);
		// The given activity's last state time is the upper bound: only activities that reached
		// their last state strictly earlier can count as previous.
		long lastStateTime = wfActivity.last_state_time(sharkTransaction).time;
		WfActivityIterator iterator = wfProcess.get_activities_in_state(sharkTransaction, "closed.completed");
		
			WfActivity temp = null;
			temp = iterator.get_next_object(sharkTransaction);
			
			long lastCreated = 0;
			long latestTime = 0;
			while(temp != null ) {
				
				// chce znalezc dzialanie, ktore jest wczesniejsze niz obecne 
				// i jednoczesnie nie jest starsze niz najnowsze znalezione
				long temptime = temp.last_state_time(sharkTransaction).time;
								
				// Example: the current activity has time 1000 and completed activities have times
				// 400, 900, 900 and 1200. Then 400 is taken, 900 replaces it, and 1200 is skipped
				// because it is not below 1000. The creation time of each new best is recorded for
				// tie-breaking.
				if (latestTime < temptime && temptime < lastStateTime ) {
					latestTime = temptime;
					latestActivity = temp;
					lastCreated = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityCreatedTime( sharkTransaction, sProcessId, temp.key(sharkTransaction));
				}
				// jezeli czasy zakonczenia sa takie same, to do oceny rozpatruj czas utworzenia zadania
				else if (latestTime == temptime && temptime < lastStateTime) {
					long created = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityCreatedTime( sharkTransaction, sProcessId, temp.key(sharkTransaction));
					if(created >= lastCreated){
						latestTime = temptime;
						latestActivity = temp;
						lastCreated = created;
					}
				}
				// An exception from the iterator ends the loop instead of failing the call, so the
				// best activity found so far is returned.
				try {
					temp = iterator.get_next_object(sharkTransaction);
				} catch (BaseException be) {
					temp = null;
				}
			}
			if (latestActivity != null) {
				log.debug("Znaleziono poprzednie zadanie");
			}
			else {
				log.debug("Nie ma poprzedniego zadania");
			}
		}catch(BaseException be){
			log.debug("Nie ma takiego obiektu...");
		} finally {
			try
			{
				if (sharkTransaction != null && ea != null)
				{
					ea.disconnect(sharkTransaction);
				}
			}catch (Exception e)
			{
				log.error( e.getMessage(), e);
			}
		}
		return latestActivity;
	}
	
	/**
	 * Gets variables type for given variable id by WorkflowProcess
	 * @param wp WorkfowProcess instance
	 * @param sID Variable id
	 * @return String Variable type
	 */
	@SuppressWarnings("deprecation")
	public static String getVarTypeForVarId(WorkflowProcess wp, String sID)
	{
		// Returns the variable's type name normalized to "string", "date", "float" or "integer",
		// or null when wp or sID is null, the field is not found or it has no type. Exceptions are
		// logged, and the value reached so far is returned.
		log.trace("************ getVarTypeForVarId(WorkflowProcess, sID="+sID+") ************");
		String sType = null;
		try{
			
			if(wp!=null && sID!=null)
			{
				DataField dataField = wp.getDataField(sID);
				if(dataField!=null)
				{
					// The basic XPDL data type is the starting value; a non-null "SUBTYPE"
					// extended attribute on the same field then overrides it.
					DataType dataType = dataField.getDataType();
					if(dataType!=null)
						sType = dataType.getDataTypes().getBasicType().getType();
					
					@SuppressWarnings("unchecked")
					ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
					if(extAttrs!=null)
					{
						ExtendedAttribute oneExtAttr = extAttrs.getFirstExtendedAttributeForName("SUBTYPE");
						if(oneExtAttr!=null)
						{
							String subType = oneExtAttr.getVValue();
							if(subType!=null)
								sType = subType;
						}
					}
				}
			}
			
			if(sType!=null)
			{
				// Normalization example: "DATETIME" becomes "DATE" and then "date"; "AMOUNT_NET"
				// becomes "FLOAT" and then "float"; "BOOLEAN" becomes "boolean", which is not one
				// of the four accepted names, so it ends as "string".
				if(sType.contains("DATE") || sType.contains("date"))
					sType = "DATE";
				
				if(sType.contains("AMOUNT") || sType.contains("amount"))
					sType = "FLOAT";
							
				// Lowercasing happens after the "DATE" and "AMOUNT" substitutions, so only the
				// all-uppercase and all-lowercase spellings of those words are caught; "Date"
				// falls through to "string".
				sType = sType.toLowerCase();
				if(!sType.equalsIgnoreCase("string") &&
					!sType.equalsIgnoreCase("date") &&
					!sType.equalsIgnoreCase("float") &&
					!sType.equalsIgnoreCase("integer"))
				{
					sType = "string";
				}
			}
		}catch(Exception e){
			log.error( e.getMessage(), e);
		}
		
		return sType;
	}
	
	/**
	 * Builds a map from each variable id of the process definition sProcDefId to its normalized
	 * type from getVarTypeForVarId. A value can be null when no type is found. On an exception,
	 * only the message is logged and the map built so far is returned.
	 */
	@SuppressWarnings("deprecation")
	public static Map<String,String> getAllVarTypesForVarIds(WorkflowProcess wp, String sProcDefId)
	{
		Map<String,String> varTypes = new HashMap<String, String>();
		
		Map<String, Object> mAllProcVar = null;
		try{
			ProcessData pProcessData = new ProcessData();
			mAllProcVar = pProcessData.getProcessVariableIdNameMap(sProcDefId);
			// Only the keys of the id-to-name map are used, so every variable known to ProcessData
			// gets an entry even when wp does not define that field.
			for(String varId : mAllProcVar.keySet())
			{
				String varType = getVarTypeForVarId(wp, varId);
				varTypes.put(varId, varType);
			}
		}catch(Exception e){
			log.error( e.getMessage());
		}
		
		return varTypes;
	}
	
	/**
	 * Loads every comment of the process from the database and keeps those whose activity id
	 * equals activityId, ignoring case; the order of the database list is preserved. A null
	 * activityId makes compareToIgnoreCase throw a NullPointerException as soon as the list has a
	 * comment.
	 */
	public static List<CommentsTable> getCommentsFromActivity(String activityId, String processId){
		// Interesuje mnie zbior wszystkich komentarzy z danego zadania
		DBManagement dbm = new DBManagement();
		// The database returns a raw list, and each element is cast to CommentsTable in the loop
		// below.
		ArrayList alComments = dbm.GetAllCommentsForProcess(processId);
		
		SimpleDateFormat sdf = new SimpleDateFormat( DBManagement.CONST_DATEFORMAT );
		
		List<CommentsTable> ct = new ArrayList<CommentsTable>();
		// The filter runs over the whole process's comments on every call, so its cost grows with
		// the number of comments on the process, not on the activity.
		for(int i=0; i<alComments.size(); i++){
			CommentsTable cmt = (CommentsTable) alComments.get(i);
			
			if(cmt.getActivityId().compareToIgnoreCase(activityId) == 0){
				ct.add(cmt);
			}
		}	
		return ct;
	}
}
