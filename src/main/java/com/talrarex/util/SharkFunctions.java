/*
 * Static helpers around the Shark workflow engine that fetch processes, activities and
 * assignments, read and write process and activity contexts, look up process and activity
 * definitions, and work out which activity a user goes to next. Most operations come in pairs: one
 * does the work inside a caller's SharkTransaction, the other opens its own transaction, commits,
 * empties caches and rolls back on failure, then unlocks and releases it. Several lookups retry
 * iTryCnt times with a 500 ms pause between attempts. The next-activity search gets candidate
 * definition ids from extended attributes or by walking XPDL transitions, then matches them
 * against the process's open activities and the user's assignments.
 */
package com.talrarex.util;

import com.google.common.collect.Maps;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.enhydra.shark.xpdl.elements.WorkflowProcessWrapper;
import com.talrarex.util.NextActivityResult.ForwardType;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfbase.InvalidQuery;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.InvalidState;
import org.enhydra.shark.api.client.wfmodel.NotEnabled;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Transition;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.StandardBasicTypes;

public class  SharkFunctions {
    
	/**
	 * Shared logger; the self-transaction wrappers report failures only here and then return null,
	 * false or an empty value to the caller.
	 */
	public static Logger log = Logger.getLogger(SharkFunctions.class);
	/**
	 * Number of attempts made by the retry loops in SetProcessContext, SetActivityResult,
	 * GetActivityContext, GetProcessContext, GetWfActivity, GetWfProcess and the transaction-less
	 * GetWfAssignment. It is public and mutable, so changing it changes every one of those loops.
	 * The stack-trace logging inside them is tied to i == 4, which is the last attempt only while
	 * this stays 5.
	 */
	public static int iTryCnt = 5;
	
	public SharkFunctions(){}

	/**
	 * Opens its own transaction, resolves the activity with the retrying GetWfActivity and reads
	 * its context with the retrying GetActivityContext, then commits. On any Exception it empties
	 * the engine caches for the transaction, rolls back and returns null. The finally block
	 * unlocks and releases the transaction through ClearSharkTransaction on both paths.
	 */
	public static Map<String, Object> getActivityContext(String sProcessId, String sActivityId) {
		Map<String, Object> mActivityContext;
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			// If the lookup yields null after its retries, GetActivityContext then fails on every
			// attempt, and the result is a null map, not an exception.
			WfActivity wfActivity = GetWfActivity(sharkTransaction, SharkUtils.getExecutionAdministration(), sProcessId,
                                                  sActivityId);
			mActivityContext = GetActivityContext(sharkTransaction, wfActivity);
			sharkTransaction.commit();
			return mActivityContext;
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			if (sharkTransaction != null) {
				try
				{
				   	Shark.getInstance().emptyCaches(sharkTransaction);
					sharkTransaction.rollback();
				} catch (TransactionException te)
				{
				   	log.error(te.getMessage(), te);
				}
			}
			return null;
		}
		finally {
			if (sharkTransaction != null) {
				ClearSharkTransaction(sharkTransaction);
			}
		}
	}
	
	/**
	 * Writes mActivityContext as the process context reached through the given activity, inside
	 * the caller's transaction; the caller commits. A null activity from the retrying lookup
	 * surfaces here as an exception from set_process_context.
	 */
	public static void setActivityContext(SharkTransaction sharkTransaction, String sProcessId, String sActivityId,
			Map<String, Object> mActivityContext) throws BaseException, InvalidData, UpdateNotAllowed, ConnectFailed,
			NotConnected {
		WfActivity wfActivity = GetWfActivity(sharkTransaction, SharkUtils.getExecutionAdministration(), sProcessId,
				sActivityId);
		wfActivity.set_process_context(sharkTransaction, mActivityContext);
	}
	
	/**
	 * Self-transaction form that returns true only after both the write and the commit succeed.
	 * Any failure is logged, the caches are emptied, the transaction is rolled back and false is
	 * returned.
	 */
	public static boolean setActivityContext(String sProcessId, String sActivityId,
			Map<String, Object> mActivityContext) {
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			setActivityContext(sharkTransaction, sProcessId, sActivityId, mActivityContext);
			sharkTransaction.commit();
			return true;
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			if (sharkTransaction != null) {
				try
				{
				   	Shark.getInstance().emptyCaches(sharkTransaction);
					sharkTransaction.rollback();
				} catch (TransactionException te)
				{
				   	log.error(te.getMessage(), te);
				}
			}
			return false;
		}
		finally {
			if (sharkTransaction != null) {
				ClearSharkTransaction(sharkTransaction);
			}
		}
	}
	
	
	
	/** ******************************************************
	 * Bezpieczne metody ustawiania kontekstu po zakonczeniu
	 */
	public static boolean SetProcessContext(SharkTransaction st, WfProcess wfProcess, Map processCtx)
	{
		log.info("SetProcessContext");
		// Tries set_process_context within st up to iTryCnt times and returns true on the first
		// success. Each failure is logged and followed by a 500 ms pause, including after the
		// final attempt, so five failures cost about 2.5 s before false is returned. An interrupt
		// during the pause restores the thread's interrupt flag and stops retrying, which also
		// returns false.
		boolean bRet = false;
		//let's try to set proces context
		for (int i = 0; i < iTryCnt; i++)
		{
		      try
		      {
		    	  log.info("Try set reult for process:"+i);
		    	  wfProcess.set_process_context(st, processCtx);
		    	  log.info("Try set reult for process OK:"+i);
		    	  bRet = true;
		    	  break;
		      }
		      catch (BaseException e)
		      {
		    	  log.error("BaseException:"+i+": "+e.getMessage());
		    	  // The full stack trace is logged only when i is 4, the last attempt while
		    	  // iTryCnt is 5; earlier attempts log just the message.
		    	  if (i == 4)
		    	  {
		    		  log.error("BaseException:"+i+": "+e.getMessage(),e);
		    	  }
		    	  bRet = false;
		      }
		      catch (InvalidData e)
		      {
		    	  log.error("InvalidData:"+i+": "+e.getMessage());
		    	  if (i == 4)
		    	  {
		    		  log.error("InvalidData:"+i+": "+e.getMessage(),e);
		    	  }
		    	  bRet = false;
		      }
		      catch (Exception e)
		      {
		    	  log.error("Exception:"+i+": "+e.getMessage());
		    	  if (i == 4)
		    	  {
		    		  log.error("Exception:"+i+": "+e.getMessage(),e);
		    	  }
		    	  bRet = false;
		      }
		      try {
				// The pause runs only after a failed attempt, because a success leaves the loop
				// with break first.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				log.error("InterruptedException:"+i+": "+e.getMessage(),e);
				Thread.currentThread().interrupt();
				break;
			}
		}
		log.info("SetProcessContext OK");
		return bRet;
	}
	
	/**
	 * Same retry, pause and interrupt rules as the transactional overload, but each attempt calls
	 * the form of set_process_context that takes no transaction argument.
	 */
	public static boolean SetProcessContext(WfProcess wfProcess, Map processCtx)
	{
		log.info("SetProcessContext");
		boolean bRet = false;
		//let's try to set proces context
		for (int i = 0; i < iTryCnt; i++)
		{
		      try
		      {
		    	  log.info("Try set reult for process:"+i);
		    	  wfProcess.set_process_context(processCtx);
		    	  log.info("Try set reult for process OK:"+i);
		    	  bRet = true;
		    	  break;
		      }
		      catch (BaseException e)
		      {
		    	  log.error("BaseException:"+i+": "+e.getMessage());
		    	  if (i == 4)
		    	  {
		    		  log.error("BaseException:"+i+": "+e.getMessage(),e);
		    	  }
		    	  bRet = false;
		      }
		      catch (InvalidData e)
		      {
		    	  log.error("InvalidData:"+i+": "+e.getMessage());
		    	  if (i == 4)
		    	  {
		    		  log.error("InvalidData:"+i+": "+e.getMessage(),e);
		    	  }
		    	  bRet = false;
		      }
		      catch (Exception e)
		      {
		    	  log.error("Exception:"+i+": "+e.getMessage());
		    	  if (i == 4)
		    	  {
		    		  log.error("Exception:"+i+": "+e.getMessage(),e);
		    	  }
		    	  bRet = false;
		      }
		      try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				log.error("InterruptedException:"+i+": "+e.getMessage(),e);
				Thread.currentThread().interrupt();
				break;
			}
		}
		log.info("SetProcessContext OK");
		return bRet;
	}
    
	/**
	 * Writes activityCtx as the activity's result through set_result in st. It follows the same
	 * retry, pause and interrupt rules as SetProcessContext: true on the first success, and false
	 * after iTryCnt failures or an interrupt.
	 */
	public static boolean SetActivityResult(SharkTransaction st, WfActivity wfActivity, Map activityCtx)
	{
		log.info("SetActivityResult");
		boolean bRet = false;
	    //let's try to set activity result
	      for (int i = 0; i < iTryCnt; i++)
	      {
	    	  
	            try
	            {
	            	log.info("Try set reult for activity:"+i);
	            	wfActivity.set_result(st, activityCtx);
	            	log.info("Try set reult for activity OK:"+i);
	            	bRet = true;
		    	    break;
	            }
		        catch (BaseException e)
	            {
		            log.error("BaseException:"+i+": "+e.getMessage());
		    	  if (i == 4)
		    	  {
		    		  log.error("BaseException:"+i+": "+e.getMessage(),e);
		    	  }
		    	  bRet = false;
	            }
		        catch (InvalidData e)
	            {
		            log.error("InvalidData:"+i+": "+e.getMessage());
		    	  if (i == 4)
		    	  {
		    		  log.error("InvalidData:"+i+": "+e.getMessage(),e);
		    	  }
		    	  bRet = false;
	            }
		        catch (Exception e)
	            {
		            log.error("Exception:"+i+": "+e.getMessage());
		    	  if (i == 4)
		    	  {
		    		  log.error("Exception:"+i+": "+e.getMessage(),e);
		    	  }
		    	  bRet = false;
	            }
	     
		      try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				log.error("InterruptedException:"+i+": "+e.getMessage(),e);
				Thread.currentThread().interrupt();
				break;
			}
	      }
	      log.info("SetActivityResult OK");
	      return bRet;
	}
	
	/**
	 * Transaction-less form of SetActivityResult; each attempt calls set_result without a
	 * transaction argument.
	 */
	public static boolean SetActivityResult(WfActivity wfActivity, Map activityCtx)
	{
		log.info("SetActivityResult");
		boolean bRet = false;
	    //let's try to set activity result
	      for (int i = 0; i < iTryCnt; i++)
	      {
	    	  
	            try
	            {
	            	log.info("Try set reult for activity:"+i);
	            	wfActivity.set_result(activityCtx);
	            	log.info("Try set reult for activity OK:"+i);
	            	bRet = true;
		    	    break;
	            }
		        catch (BaseException e)
	            {
		            log.error("BaseException:"+i+": "+e.getMessage());
		    	  if (i == 4)
		    	  {
		    		  log.error("BaseException:"+i+": "+e.getMessage(),e);
		    	  }
		    	  bRet = false;
	            }
		        catch (InvalidData e)
	            {
		            log.error("InvalidData:"+i+": "+e.getMessage());
		    	  if (i == 4)
		    	  {
		    		  log.error("InvalidData:"+i+": "+e.getMessage(),e);
		    	  }
		    	  bRet = false;
	            }
		        catch (Exception e)
	            {
		            log.error("Exception:"+i+": "+e.getMessage());
		    	  if (i == 4)
		    	  {
		    		  log.error("Exception:"+i+": "+e.getMessage(),e);
		    	  }
		    	  bRet = false;
	            }
	     
		      try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				log.error("InterruptedException:"+i+": "+e.getMessage(),e);
				Thread.currentThread().interrupt();
				break;
			}
	      }
	      log.info("SetActivityResult OK");
	      return bRet;
	}
	    
	/*
	 * *****************************************************
	 * Bezpieczne metody zwracania atrybutow procesu
	 * ******************************************************
	 */
	
	//secure method to get activity context
	public static Map GetActivityContext(WfActivity wfActivity)
	{
		// Runs the retrying GetActivityContext in a transaction of its own and commits. The outer
		// catch covers failures outside the inner block, such as creating the transaction, and
		// then returns the context, which is still null.
		Map activityCtx=null;
		try
		{
			// The inner catch logs any failure and rolls the transaction back, and the method then
			// returns null. The transaction is unlocked and released in every case.
			SharkTransaction t = Shark.getInstance().createTransaction();
			try
			{
				activityCtx = GetActivityContext(t, wfActivity);
				t.commit();
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
				try
				{
					Shark.getInstance().emptyCaches(t);
					t.rollback();
				}
				catch (TransactionException te)
				{
					log.error(te.getMessage(), te);
				}
				return null;
				
			}
			finally
			{
				ClearSharkTransaction(t);
			}
		    log.info("GetActivityContext OK");
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return activityCtx;
	}
	
	
	public static Map GetActivityContext(SharkTransaction t, WfActivity wfActivity)
	{
		// Reads wfActivity.process_context(t) up to iTryCnt times and returns the first result at
		// once, with no pause. After all attempts fail, or after an interrupt, it returns null,
		// because activityCtx is assigned only by a call that returned.
		Map activityCtx=null;
		for (int i = 0; i < iTryCnt; i++)
	   	{
	   		try
	   		{
	   			activityCtx = wfActivity.process_context(t);
		    	return activityCtx;
	   		}
	   		catch (BaseException e)
	   		{
	   			log.error("BaseException:"+i+": "+e.getMessage());
	   			if (i == 4)
	   			{
	   				// On the last attempt, a BaseException whose cause is a NullPointerException
	   				// is logged by message only; any other cause gets the full stack trace.
	   				if (!(e.getCause() instanceof NullPointerException))
                    {
                        log.error("BaseException:"+i+": "+e.getMessage(),e);
                    }
	   			}
	   		}
	   		catch (Exception e)
	   		{
	   			log.error("Exception:"+i+": "+e.getMessage());
	   			if (i == 4)
	   			{
	   				log.error("Exception:"+i+": "+e.getMessage(),e);
	   			}
	   		}
	   		try
	   		{
	   			Thread.sleep(500);
	   		}
	   		catch (InterruptedException e)
	   		{
	   			log.error("InterruptedException:"+i+": "+e.getMessage(),e);
	   			Thread.currentThread().interrupt();
	   			break;
	   		}
	   	}
	   	return activityCtx;
	}

	
	//secure method to get process context
	public static Map GetProcessContext(WfProcess wfProcess)
	{
		log.info("GetProcessContext");
		// Wraps the retrying GetProcessContext in its own transaction. A failure inside the
		// transaction empties the caches, rolls back and returns null, and the finally block
		// unlocks and releases the transaction through ClearSharkTransaction.
		Map processCtx=null;
		try
		{
			SharkTransaction t = Shark.getInstance().createTransaction();
			try
			{
				processCtx = GetProcessContext(t, wfProcess);
				t.commit();
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
				try
				{
					Shark.getInstance().emptyCaches(t);
					t.rollback();
				}
				catch (TransactionException te)
				{
					log.error(te.getMessage(), te);
				}
				return null;
				
			}
			finally
			{
				ClearSharkTransaction(t);
			}
		    log.info("GetProcessContext OK");
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return processCtx;
	}
	
	
	public static Map GetProcessContext(SharkTransaction t, WfProcess wfProcess)
	{
		// Reads the process context within t by the same rules as the activity version: the first
		// success is returned at once, null comes back after iTryCnt failures, and each failure is
		// followed by a 500 ms pause. Here every BaseException on the last attempt is logged with
		// its stack trace.
		Map processCtx=null;
		for (int i = 0; i < iTryCnt; i++)
	   	{
	   		try
	   		{
	   			processCtx = wfProcess.process_context(t);
		    	return processCtx;
	   		}
	   		catch (BaseException e)
	   		{
	   			log.error("BaseException:"+i+": "+e.getMessage());
	   			if (i == 4)
	   			{
	   				log.error("BaseException:"+i+": "+e.getMessage(),e);
	   			}
	   		}
	   		catch (Exception e)
	   		{
	   			log.error("Exception:"+i+": "+e.getMessage());
	   			if (i == 4)
	   			{
	   				log.error("Exception:"+i+": "+e.getMessage(),e);
	   			}
	   		}
	   		try
	   		{
	   			Thread.sleep(500);
	   		}
	   		catch (InterruptedException e)
	   		{
	   			log.error("InterruptedException:"+i+": "+e.getMessage(),e);
	   			Thread.currentThread().interrupt();
	   			break;
	   		}
	   	}
	   	return processCtx;
	}

	public static WfActivity getWfActivity(SharkTransaction sharkTransaction, String sProcessId, String sActivityId)
			throws BaseException, ConnectFailed, NotConnected {
		// Single attempt with no retry or logging; exceptions from the engine lookup reach the
		// caller.
		return SharkUtils.getExecutionAdministration().getActivity(sharkTransaction, sProcessId, sActivityId);
	}

	public static WfActivity getWfActivity(String sProcessId, String sActivityId) {
		// Self-transaction form of getWfActivity. Each cleanup step sits in its own try block that
		// catches everything, so a failing cache flush, rollback, unlock or release is logged and
		// does not stop the next step. Because Throwable is caught, even an Error ends in a logged
		// null result.
		WfActivity wfActivity = null;
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			wfActivity = getWfActivity(sharkTransaction, sProcessId, sActivityId);
			sharkTransaction.commit();
		}
		catch (Throwable throwable) {
			log.error(throwable.getMessage(), throwable);
			try
			{
			   	Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e1)
			{
			   	log.error(e1.getMessage(), e1);
			}
			try {
				sharkTransaction.rollback();
			}
			catch (Exception e2) {
				log.error(e2.getMessage(), e2);
			}
		}
		finally {
			try
			{
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} catch (Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
			try {
				sharkTransaction.release();
			}
			catch (Exception e3) {
				log.error(e3.getMessage(), e3);
			}
		}
		return wfActivity;
	}
	
	public static WfActivity GetWfActivity(ExecutionAdministration ea, String processId, String activityId)
	{
		log.info("GetWfActivity");
		// Self-transaction wrapper over the retrying GetWfActivity. It returns null when the
		// transaction work throws, and also when every retry fails, because the inner method
		// returns null instead of throwing.
		WfActivity wfActivity=null;
		try
		{
			SharkTransaction t = Shark.getInstance().createTransaction();
			try
			{
				wfActivity = GetWfActivity(t, ea, processId,activityId);
				t.commit();
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
				try
				{
					Shark.getInstance().emptyCaches(t);
					t.rollback();
				}
				catch (TransactionException te)
				{
					log.error(te.getMessage(), te);
				}
				return null;
				
			}
			finally
			{
				ClearSharkTransaction(t);
			}
		    log.info("GetProcessContext OK");
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	    log.info("GetWfActivity OK for: processId:"+processId+" activityId:"+activityId);
		return wfActivity;
	}
	
	public static WfActivity GetWfActivity(SharkTransaction t, ExecutionAdministration ea, String processId, String activityId)
	{
		log.info("GetWfActivity for: "+"processId:"+processId+" activityId:"+activityId);
		// Calls ea.getActivity in t up to iTryCnt times and leaves the loop on the first success
		// without a pause. Every failure resets the result to null and waits 500 ms, so null is
		// returned once all attempts fail.
		WfActivity wfActivity=null;
		for (int i = 0; i < iTryCnt; i++)
	   	{
	   		try
	   		{
	   			log.info("Try GetWfActivity:"+i);
		    	wfActivity = ea.getActivity(t, processId,activityId);
		    	log.info("Try GetWfActivity OK:"+i);
		    	break;
	   		}
	   		catch (BaseException e)
	   		{
	   			log.error("BaseException:"+i+": "+e.getMessage());
	   			if (i == 4)
	   			{
		    		  log.error("BaseException:"+i+": "+e.getMessage(),e);
		    	}
	   			wfActivity=null;
	   		}
	   		catch (NotConnected e)
	   		{
	   			log.error("NotConnected:"+i+": "+e.getMessage());
	   			if (i == 4)
	   			{
		    		  log.error("NotConnected:"+i+": "+e.getMessage(),e);
		    	}
	   			wfActivity=null;
	   		}
	   		catch (Exception e)
	   		{
	   			log.error("Exception:"+i+": "+e.getMessage());
	   			if (i == 4)
	   			{
		    		  log.error("Exception:"+i+": "+e.getMessage(),e);
		    	}
	   			wfActivity=null;
	   		}
	   		try 
	   		{
				Thread.sleep(500);
			} 
	   		catch (InterruptedException e) 
			{
	   			log.error("InterruptedException:"+i+": "+e.getMessage(),e);
	   			Thread.currentThread().interrupt();
	   			break;
	   		}
	   	}
	   	log.info("GetWfActivity OK for: "+"processId:"+processId+" activityId:"+activityId);
	   	return wfActivity;
	}

	public static WfProcess getWfProcess(SharkTransaction sharkTransaction, String sProcessId) throws BaseException,
			ConnectFailed, NotConnected {
		// Single-attempt process lookup through the ExecutionAdministration from SharkUtils;
		// exceptions propagate to the caller.
		return SharkUtils.getExecutionAdministration().getProcess(sharkTransaction, sProcessId);
	}
	
	/**
	 * Pobiera definicje procesu dla wybranej instancji
	 * @param processId identyfikator instancji procesu
	 * @return id definicji procesu lub null
	 */
	public static String getProcessDefId(String processId) {

		// Native SQL joins the process instance row to its definition row on the engine's
		// object-id column, whose name depends on the database and comes from NativeDatabase. It
		// returns processdefinitionid for the given instance id.
		String query = "select processdefinitionid from processes p inner join processdefinitions pd on (p.processdefinition = pd."
				+ NativeDatabase.getSharkObjectIdColumnName() + ") where id = :id";

		Session session = HibernateUtil.getSession();
		Transaction transaction = session.beginTransaction();

		try {
			SQLQuery sql = session.createSQLQuery(query);
			sql.setString("id", processId);
			sql.addScalar("processdefinitionid", StandardBasicTypes.STRING);

			// uniqueResult gives null when no row matches. Only a RuntimeException is caught, and
			// it rolls the Hibernate transaction back and yields null.
			String definitionId = (String) sql.uniqueResult();
			transaction.commit();

			return definitionId;
		} catch (RuntimeException e) {
			transaction.rollback();
			log.error("Wystąpił błąd podczas pobierania definicji procesu [" + processId + "]", e);
			return null;
		}
	}
	
	/**
	 * Pobiera definicje procesu dla wybranej instancji. 
	 * Operacja korzysta z bazowego mechanizmu do pobierania definicji procesu na podstawie id instancji, w przeciwieństwie do getProcessDefId(String) 
	 * 
	 * @param sharkTransaction  instancja transakcji
	 * @param processId id instancji procesu
	 * @return definicja powiązana z daną instancją procesu, null jeżeli nie uda się pobrać definicji
	 */
	public static String getProcessDefId(SharkTransaction sharkTransaction, String processId) {
		// Asks the engine's AdminMisc for the definition id within the caller's transaction
		// instead of querying the tables; a BaseException is logged and turned into null.
		AdminMisc am = Shark.getInstance().getAdminInterface().getAdminMisc();
		try {
			return am.getProcessDefinitionId(sharkTransaction, processId);
		} catch (BaseException e) {
			log.error("Wystąpił błąd podczas pobierania sharkowej definicji procesu [" + processId + "]", e);
			return null;
		}
	}
	
	public static String tryGetProcessDefId(SharkTransaction sharkTransaction, String processId) throws BaseException{
		// Same engine lookup, but a BaseException reaches the caller instead of becoming null.
		AdminMisc am = Shark.getInstance().getAdminInterface().getAdminMisc();
		return am.getProcessDefinitionId(sharkTransaction, processId);
	}
		
	/**
	 * Pobiera definicje zadanie z instancji procesu
	 * 
	 * @param processId identyfikator instancji procesu
	 * @param activityId identyfikator instancji zadania
	 * @return id definicji zadania lub null
	 */
	public static String getActivityDefId(String processId, String activityId) {

		// Looks up activitydefinitionid by the activity instance id. No matching row gives null,
		// and a RuntimeException rolls back and gives null.
		String query = " select activitydefinitionid from activities a where a.id = :id";

		Session session = HibernateUtil.getSession();
		Transaction transaction = session.beginTransaction();

		try {
			SQLQuery sql = session.createSQLQuery(query);
			sql.setString("id", activityId);
			sql.addScalar("activitydefinitionid", StandardBasicTypes.STRING);

			String definitionId = (String) sql.uniqueResult();
			transaction.commit();

			return definitionId;
		} catch (RuntimeException e) {
			transaction.rollback();
			log.error("Wystąpił błąd podczas pobierania definicji zadania [" + activityId + "]", e);
			return null;
		}
	}
	
	/**
	 * Pobiera definicję zadania z instancji procesu. 
	 * Operacja korzysta z bazowego mechanizmu do pobierania definicji zadania na podstawie id instancji, w przeciwieństwie do getActivityDefId(String, String)
	 * 
	 * @param sharkTransaction instancja transakcji
	 * @param processId id instancji procesu
	 * @param activityId id instancji zadania
	 * @return definicja zadania, lub null jeżeli nie uda sięje pobrać
	 */
	public static String getActivityDefId(SharkTransaction sharkTransaction, String processId, String activityId) {
		// Engine lookup of the activity definition id by process and activity instance ids within
		// the caller's transaction; a BaseException is logged and yields null.
		AdminMisc am = Shark.getInstance().getAdminInterface().getAdminMisc();
		try {
			return am.getActivityDefinitionId(sharkTransaction, processId, activityId);
		} catch (BaseException e) {
			log.error("Wystąpił błąd podczas pobierania sharkowej definicji zadania [" + activityId + "]", e);
			return null;
		}
	}
	
	public static String tryGetActivityDefId (SharkTransaction sharkTransaction, String processId, String activityId) throws BaseException{
		// Variant of the engine lookup that lets the BaseException propagate.
		AdminMisc am = Shark.getInstance().getAdminInterface().getAdminMisc();
		return am.getActivityDefinitionId(sharkTransaction, processId, activityId);
	}
	
	public static WfProcess getWfProcess(String sProcessId)
	{
		// Self-transaction form of getWfProcess with the same per-step cleanup as
		// getWfActivity(String, String): any Throwable is logged and null is returned.
		WfProcess wfProcess = null;
		SharkTransaction sharkTransaction = null;
		try
		{
			sharkTransaction = Shark.getInstance().createTransaction();
			wfProcess = getWfProcess(sharkTransaction, sProcessId);
			sharkTransaction.commit();
		}
		catch (Throwable throwable) {
			log.error(throwable.getMessage(), throwable);
			try
			{
				Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
			try {
				sharkTransaction.rollback();
			}
			catch (Exception e2) {
				log.error(e2.getMessage(), e2);
			}
		}
		finally {
			try
			{
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} catch (Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
			try {
				sharkTransaction.release();
			}
			catch (Exception e3) {
				log.error(e3.getMessage(), e3);
			}
		}
	    return wfProcess;
	}
	
	public static WfProcess GetWfProcess(ExecutionAdministration ea, String processId)
	{
		log.info("GetWfProcess");
		// Self-transaction wrapper over the retrying GetWfProcess. It returns null when the
		// transaction work throws or when every retry fails.
		WfProcess wfProcess=null;
		try
		{
			SharkTransaction t = Shark.getInstance().createTransaction();
			try
			{
				wfProcess = GetWfProcess(t, ea, processId);
				t.commit();
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
				try
				{
					Shark.getInstance().emptyCaches(t);
					t.rollback();
				}
				catch (TransactionException te)
				{
					log.error(te.getMessage(), te);
				}
				return null;
				
			}
			finally
			{
				ClearSharkTransaction(t);
			}
		    log.info("GetProcessContext OK");
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	    log.info("GetWfProcess OK for: processId:"+processId);
		return wfProcess;
	}
	
	public static WfProcess GetWfProcess(SharkTransaction t, ExecutionAdministration ea, String processId)
	{
		log.info("GetWfActivity for: "+"processId:"+processId);
		// Retries ea.getProcess in t up to iTryCnt times and breaks out on the first success. Each
		// failure resets the result to null and is followed by a 500 ms pause.
		// getRunningActivitiesForProcess turns the null result into its own BaseException.
		WfProcess wfProcess=null;
		for (int i = 0; i < iTryCnt; i++)
	   	{
	   		try
	   		{
	   			log.info("Try GetWfProcess:"+i);
		    	wfProcess = ea.getProcess(t, processId);
		    	log.info("Try GetWfProcess OK:"+i);
		    	break;
	   		}
	   		catch (BaseException e)
	   		{
	   			log.error("BaseException:"+i+": "+e.getMessage());
	   			if (i == 4)
	   			{
		    		  log.error("BaseException:"+i+": "+e.getMessage(),e);
		    	}
	   			wfProcess=null;
	   		}
	   		catch (NotConnected e)
	   		{
	   			log.error("NotConnected:"+i+": "+e.getMessage());
	   			if (i == 4)
	   			{
		    		  log.error("NotConnected:"+i+": "+e.getMessage(),e);
		    	}
	   			wfProcess=null;
	   		}
	   		catch (Exception e)
	   		{
	   			log.error("Exception:"+i+": "+e.getMessage());
	   			if (i == 4)
	   			{
		    		  log.error("Exception:"+i+": "+e.getMessage(),e);
		    	}
	   			wfProcess=null;
	   		}
	   		try 
	   		{
				Thread.sleep(500);
			} 
	   		catch (InterruptedException e) 
			{
	   			log.error("InterruptedException:"+i+": "+e.getMessage(),e);
	   			Thread.currentThread().interrupt();
	   			break;
	   		}
	   	}
	   	log.info("GetWfProcess OK for: "+"processId:"+processId);
	   	return wfProcess;
	}
	
	public static WfAssignment GetWfAssignment(ExecutionAdministration ea, String processId, String activityId, String sUserName)
	{
		log.info("GetWfActivity for: "+"processId:"+processId+" activityId:"+activityId+" sUserName:"+sUserName);
		// Retries ea.getAssignment, without a transaction argument, up to iTryCnt times and
		// returns null when no attempt succeeds.
		WfAssignment wfAssignment=null;
		for (int i = 0; i < iTryCnt; i++)
	   	{
	   		try
	   		{
	   			log.info("Try WfAssignment:"+i);
		    	wfAssignment = ea.getAssignment(processId, activityId, sUserName);
		    	log.info("Try WfAssignment OK:"+i);
		    	break;
	   		}
	   		catch (BaseException e)
	   		{
	   			// A BaseException is only a warning on earlier attempts. On the last attempt, an
	   			// exception with no message stays a warning, while one with a message is logged as
	   			// an error with its trace.
	   			log.warn("BaseWarning:"+i+": "+e.getMessage());
	   			if (i == 4)
	   			{
	   				if(e.getMessage()==null) log.warn("Can not get WfAssignment:"+i+": "+e.getMessage());
                    else log.error("BaseException:"+i+": "+e.getMessage(),e);
		    	}
	   			wfAssignment=null;
	   		}
	   		catch (NotConnected e)
	   		{
	   			log.error("NotConnected:"+i+": "+e.getMessage());
	   			if (i == 4)
	   			{
		    		  log.error("NotConnected:"+i+": "+e.getMessage(),e);
		    	}
	   			wfAssignment=null;
	   		}
	   		catch (Exception e)
	   		{
	   			log.error("Exception:"+i+": "+e.getMessage());
	   			if (i == 4)
	   			{
		    		  log.error("Exception:"+i+": "+e.getMessage(),e);
		    	}
	   			wfAssignment=null;
	   		}
	   		try 
	   		{
				Thread.sleep(500);
			} 
	   		catch (InterruptedException e) 
			{
	   			log.error("InterruptedException:"+i+": "+e.getMessage(),e);
	   			Thread.currentThread().interrupt();
	   			break;
	   		}
	   	}
	   	log.info("WfAssignment OK for: "+"processId:"+processId+" activityId:"+activityId+" sUserName:"+sUserName);
	   	return wfAssignment;
	}
	
    /**
     * Zwraca zadanie wfassesment z bazy sharka
     * @param processId - id procesu 
     * @param activityId - iś zadania
     * @param sUserName id uzytkownika
     * @return WfAssigment
     */
    public static WfAssignment GetWfAssignment(
    		SharkTransaction st,
    		ExecutionAdministration ea, 
    		String processId,
    		String activityId, 
    		String sUserName){
    	
		// Makes a single attempt inside st, unlike the transaction-less form. Any exception is
		// logged with its trace and turned into null, which getWfAssignmentForUser treats as no
		// assignment for the user.
		log.info("GetWfActivity for: "+"processId:"+processId+" activityId:"+activityId+" sUserName:"+sUserName);
		WfAssignment wfAssignment;
		try {
			wfAssignment = ea.getAssignment(st, processId, activityId, sUserName);
		} catch (BaseException e) {
			log.error("BaseException: " + e.getMessage(), e);
			wfAssignment=null;
		} catch (NotConnected e) {
			log.error("NotConnected: " + e.getMessage(), e);
			wfAssignment=null;
		} catch (Exception e) {
			log.error("Exception: " + e.getMessage(), e);
			wfAssignment=null;
		} 
	   	log.info("WfAssignment OK for: "+"processId:"+processId+" activityId:"+activityId+" sUserName:"+sUserName);
	   	return wfAssignment;
    }
    
    
    /**
     * Zwraca zadanie wfassesment z bazy sharka
     * @param processId - id procesu 
     * @param activityId - iś zadania
     * @param sUserName id uzytkownika
     * @return WfAssigment
     * @throws BaseException 
     * @throws NotConnected 
     */
    public static WfAssignment tryGetWfAssignment(
    		SharkTransaction st,
    		ExecutionAdministration ea, 
    		String processId,
    		String activityId, 
    		String sUserName) throws BaseException, NotConnected{
    	// Same single lookup with no catch, so a BaseException or NotConnected reaches the caller.
    	log.info("GetWfActivity for: "+"processId:"+processId+" activityId:"+activityId+" sUserName:"+sUserName);
		WfAssignment wfAssignment;
		wfAssignment = ea.getAssignment(st, processId, activityId, sUserName);
		log.info("WfAssignment OK for: "+"processId:"+processId+" activityId:"+activityId+" sUserName:"+sUserName);
	   	return wfAssignment;
    }
	
	public static void ClearSharkTransaction(SharkTransaction st)
	{
		// Finishes a transaction after its commit or rollback: it unlocks the processes the
		// transaction locked, then releases it. A failed unlock is caught on its own so the
		// release still runs. The release catches only TransactionException, so other runtime
		// failures from it propagate.
		try
		{
			Shark.getInstance().unlockProcesses(st);
		}
		catch (Exception e)
		{
			log.error("Błąd podczas unlockowania transakcji. Prawdopodobnie już wcześniej była unlockowana", e);
		}
		try
		{
			st.release();
		}
		catch (TransactionException e)
		{
			log.error("Błąd podczas uwalniania transakcji." + e.getMessage(), e);
		}
	}
	
	public static WorkflowProcess getWorkflowProcessByDefId(String sProcessDefId){
		// Asks the package manager which package holds the definition id and returns that process
		// definition, or null when no package is found.
		WorkflowProcess workflowProcess = null;
		org.enhydra.shark.xpdl.elements.Package workflowPackage = getPackageManager().getPackageByProcessDefinitionId(sProcessDefId);
		if (workflowPackage != null)
		{
			workflowProcess = workflowPackage.getWorkflowProcess(sProcessDefId);
		}
		return workflowProcess;
	}
	
	public static WorkflowProcess getWorkflowProcessByDefId(String sProcessDefId, String packageId){
		// Selects the package by id alone. The result is null when the package is missing or the
		// definition id is blank (null, empty or whitespace).
		WorkflowProcess workflowProcess = null;
		org.enhydra.shark.xpdl.elements.Package workflowPackage = getPackageManager().getPackage(packageId);
		if (workflowPackage != null && !StringUtils.isBlank(sProcessDefId))
		{
			workflowProcess = workflowPackage.getWorkflowProcess(sProcessDefId);
		}
		return workflowProcess;
	}
	
	public static WorkflowProcess getWorkflowProcessByDefId(String sProcessDefId, String packageId, String packageVersion){
		// Selects the package by both id and version; getWorkflowProcessById passes the version
		// taken from the instance's process manager name.
		WorkflowProcess workflowProcess = null;
		org.enhydra.shark.xpdl.elements.Package workflowPackage = getPackageManager().getPackage(packageId, packageVersion);
		if (workflowPackage != null && !StringUtils.isBlank(sProcessDefId))
		{
			workflowProcess = workflowPackage.getWorkflowProcess(sProcessDefId);
		}
		return workflowProcess;
	}
	
	
	
	
	public static WorkflowProcess getWorkflowProcessById(SharkTransaction sharkTransaction, String sProcessId) throws BaseException {
		// Resolves the XPDL definition behind a running instance. The process manager's name gives
		// the package id and version through SharkUtilities, AdminMisc gives the process
		// definition id, and the versioned package lookup returns the definition. Every exception,
		// a BaseException from a lookup included, is wrapped in a new BaseException. A missing
		// package gives null rather than an error.
		WorkflowProcess workflowProcess = null;
        try {
            WfProcess wfProcess = getWfProcess(sharkTransaction, sProcessId);
            String sMgrName = wfProcess.manager(sharkTransaction).name(sharkTransaction);

            String procPkgId = SharkUtilities.getProcessMgrPkgId(sMgrName);
            String procPkgVersion = SharkUtilities.getProcessMgrVersion(sMgrName);
        	Shark shark = Shark.getInstance();
        	AdminMisc adminMisc = shark.getAdminInterface().getAdminMisc();
        	String sProcessDefId = adminMisc.getProcessDefinitionId(sharkTransaction, sProcessId);
        	workflowProcess = getWorkflowProcessByDefId(sProcessDefId, procPkgId, procPkgVersion);
        }
        catch (Exception e) {
        	throw new BaseException(e);
        }
		return workflowProcess;
	}

	public static WorkflowProcess getWorkflowProcessById(String sProcessId) {
        try {
            // Runs the lookup through TransactionWrapper's doInSneakySharkTransaction and returns
            // null after logging any failure.
            return TransactionWrapper.get().doInSneakySharkTransaction(sharkTx ->
                getWorkflowProcessById(sharkTx, sProcessId), true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
	}
	
	/**
	 * Je£li istniej¹, to zwraca utworzone dla procesu zadania.<br>
	 * Wynikowa mapa zawiera listê przypisañ zadañ do u¿ytkowników.<br><br>
	 * <b>Nie</b> zwracane s¹ przypisania tworzone do zadañ funkcj¹ "Przekierowanie zadañ".
	 * 
	 * @param processId	identyfikator procesu
	 * @param states		listê stanów szukanych zadañ: "open.running", "open.not_running.not_started", "open.not_running.suspended", "open.not_running.ready".
	 * @return
	 */
	public static Map<String, WfAssignment[]> getWfAssignments(String processId, String[] states) {
		// Self-transaction wrapper. A failure anywhere is logged, the transaction is rolled back
		// and released, and an empty immutable map is returned, so a failure looks the same as a
		// process with no assignments.
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
	        Map<String, WfAssignment[]> result = getWfAssignments(
	            sharkTransaction, 
	            processId,
	            states);
			sharkTransaction.commit();
			return result;
		}
		catch (Throwable throwable) {
			log.error(throwable.getMessage(), throwable);
			try	{
			   	Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e1) {
			   	log.error(e1.getMessage(), e1);
			}
			try {
				sharkTransaction.rollback();
			}
			catch (Exception e2) {
				log.error(e2.getMessage(), e2);
			}
		}
		finally {
			try	{
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} 
			catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
			try {
				sharkTransaction.release();
			} catch (Exception e3) {
				log.error(e3.getMessage(), e3);
			}
		}
		return Collections.emptyMap();
	}
	
	/**
	 * Je¿eli istniej¹, to zwraca utworzone dla procesu zadania.<br>
	 * Wynikowa mapa zawiera listê przypisañ zadañ do u¿ytkowników.<br><br>
	 * <b>Nie</b> zwracane s¹ przypisania tworzone do zadañ funkcj¹ "Przekierowanie zadañ".
	 */
	public static Map<String, WfAssignment[]> getWfAssignments(SharkTransaction sharkTransaction, String processId,
			String[] states) throws BaseException, ConnectFailed, NotConnected, InvalidState {
		WfActivity[] wfActivities = getWfActivities(sharkTransaction, processId, states);
		// Keys are activity instance keys; each value holds the activity's assignments as returned
		// for the count argument -1.
		Map<String, WfAssignment[]> result = new HashMap<String, WfAssignment[]>(wfActivities.length);
		for (WfActivity wfActivity : wfActivities) {
			WfAssignment[] wfAssignment = wfActivity.get_sequence_assignment(sharkTransaction, -1);

            // An activity with no assignments is looked through to the processes it performs,
            // which are fetched without a transaction argument. Assignments of their activities in
            // the same states are merged in, keyed by those subprocess activity keys. Only one
            // level is followed, because getWfAssignmentsForSubProcess does not descend further,
            // and putAll replaces any entry with the same key.
            if (wfAssignment.length == 0){
                WfProcess[] aWfProcess = wfActivity.get_sequence_performer(0);
                for (int x=0;x<aWfProcess.length;x++) {
                    WfProcess wfSubProcess = aWfProcess[x];
                    Map<String, WfAssignment[]> subResult = getWfAssignmentsForSubProcess(sharkTransaction,
                                                                          wfSubProcess.key(),
                                                                          states);
                    result.putAll(subResult);
                }

            }else {
                result.put(wfActivity.key(sharkTransaction), wfAssignment);
            }
		}
		return result;
	}


    public static Map<String, WfAssignment[]> getWfAssignmentsForSubProcess(SharkTransaction sharkTransaction, String processId,
                                                        String[] states) throws BaseException, ConnectFailed, NotConnected, InvalidState {
        // Keeps only activities of the given process that have at least one assignment; the others
        // are dropped, not looked through.
        WfActivity[] wfActivities = getWfActivities(sharkTransaction, processId, states);
        Map<String, WfAssignment[]> result = new HashMap<String, WfAssignment[]>(wfActivities.length);
        for (WfActivity wfActivity : wfActivities) {
            WfAssignment[] wfAssignment = wfActivity.get_sequence_assignment(sharkTransaction, -1);
            if (wfAssignment.length != 0)
                result.put(wfActivity.key(sharkTransaction), wfAssignment);
        }
        return result;
    }


	public static WfActivity[] getWfActivities(String processId, String[] states) {
		// Self-transaction wrapper. Any Throwable is logged and an empty array is returned, which
		// looks the same as having no activities in the requested states.
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
	        WfActivity[] result = getWfActivities(
	            sharkTransaction, 
	            processId,
	            states);
			sharkTransaction.commit();
			return result;
		}
		catch (Throwable throwable) {
			log.error(throwable.getMessage(), throwable);
			try	{
			   	Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e1) {
			   	log.error(e1.getMessage(), e1);
			}
			try {
				sharkTransaction.rollback();
			}
			catch (Exception e2) {
				log.error(e2.getMessage(), e2);
			}
		}
		finally {
			try	{
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} 
			catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
			try {
				sharkTransaction.release();
			} catch (Exception e3) {
				log.error(e3.getMessage(), e3);
			}
		}
		return new WfActivity[0];
	}
	
	public static WfActivity[] getWfActivities(SharkTransaction sharkTransaction, String processId,
			String[] states) throws BaseException, ConnectFailed, NotConnected, InvalidState {
		// Concatenates the activities of each state in the order of states, copying the array
		// built so far at each step. For states A and B with 2 and 3 activities, the result has 5
		// entries, with A's first. A state listed twice adds its activities twice, and an empty
		// states array gives an empty result.
		WfActivity[] result = new WfActivity[0];
		WfProcess wfProcess = getWfProcess(sharkTransaction, processId);
		for (String state : states) {
			WfActivityIterator wfActivityIterator = wfProcess.get_activities_in_state(sharkTransaction, state);
	        // how_many is read first so that get_next_n_sequence fetches the whole iterator in one
	        // call.
	        WfActivity[] wfActivities = wfActivityIterator.get_next_n_sequence(
	            sharkTransaction, 
	            wfActivityIterator.how_many(sharkTransaction));
	        WfActivity[] newResult = new WfActivity[result.length + wfActivities.length];
	        System.arraycopy(result, 0, newResult, 0, result.length);
	        System.arraycopy(wfActivities, 0, newResult, result.length, wfActivities.length);
	        result = newResult;
		}
		return result;
	}

	/**
	 * Zwraca pierwsze zadanie u¿ytkownika w procesie.
	 */
    public static NextActivityResult getNextWfActivityForUser(
			SharkTransaction sharkTransaction, 
			WfResource wfResource,
			String processId,
			String activityId,
            String[] activityDefinitionIds) throws BaseException, InvalidQuery {

        // A null or empty id array leaves definitions null, and a null filter accepts any activity
        // definition later on.
        List<String> definitions = null;
        if(activityDefinitionIds != null && activityDefinitionIds.length > 0){
            definitions = Arrays.asList(activityDefinitionIds);
        }

        try {
            // In simulation, running activities are candidates as well as not-started ones;
            // outside simulation, only not-started activities are.
            final String[] statesToCheck;
            if (SimulationUtils.isInSimulation()) {
                statesToCheck = new String[] {
                        "open.not_running.not_started",
                        "open.running"
                };
            } else {
                statesToCheck = new String[] {
                        "open.not_running.not_started"
                };
            }
            WfActivity[] activities = getWfActivities(sharkTransaction, processId, statesToCheck);
            // uruchomione zadania typu podproces
            List<WfActivity> subflowActivities = Arrays.stream(getWfActivities(sharkTransaction, processId, new String [] { "open.running" }))
                    .filter(wfActivity -> Sneaky.throwing(() -> {
                        // Each running activity's definition is read from the XPDL of its own
                        // container process, and those with activity type 3 make up
                        // subflowActivities for getWfAssignmentForUser. Sneaky.throwing wraps the
                        // body so the lambda can call methods that declare checked exceptions.
                        Activity activityDef = getActivityDefinition(sharkTransaction,
                                wfActivity.container(sharkTransaction).key(sharkTransaction),
                                wfActivity.key(sharkTransaction));
                        return activityDef.getActivityType() == 3;
                    })).collect(Collectors.toList());
			// The two modes differ: the simulation mode counts every matching assignment, while
			// the normal mode takes the first match.
			if (SimulationUtils.isInSimulation()) {
                return getNextWfActivityForUserInSimulation(sharkTransaction, wfResource, processId, definitions, activities, subflowActivities);
            } else {

			    return getNextWfActivityForUser(sharkTransaction, wfResource, processId, definitions, activities, subflowActivities);
            }
        } catch (RootException e) {
            // A RootException from the search is rewrapped as BaseException, so only the declared
            // exception types leave the method.
            throw new BaseException(e);
        }
    }

    private static NextActivityResult getNextWfActivityForUserInSimulation(SharkTransaction sharkTransaction, WfResource wfResource, String processId, List<String> definitions,
                                                                           WfActivity[] activities, List<WfActivity> subflowActivities) throws RootException {
        // Gathers every matching assignment across all candidate activities. More than one sends
        // the user to the default view, exactly one forwards to its activity, and none gives
        // ForwardType.NONE. For example, matches on two activities give DEFAULT_VIEW.
        List<WfAssignment> wfAssignments = Arrays.stream(activities).flatMap(activity ->
                Sneaky.throwing(() -> getWfAssignmentForUser(sharkTransaction, wfResource, processId, activity, definitions, subflowActivities).stream())).toList();
        if (wfAssignments.size() > 1) {
            return new NextActivityResult(ForwardType.DEFAULT_VIEW);
        } else if (wfAssignments.size() == 1) {
            WfAssignment wfAssignment = wfAssignments.get(0);
            return new NextActivityResult(wfAssignment.activity(sharkTransaction));
        }
        return new NextActivityResult(ForwardType.NONE);
    }

    private static NextActivityResult getNextWfActivityForUser(SharkTransaction sharkTransaction, WfResource wfResource, String processId, List<String> definitions,
                                                               WfActivity[] activities, List<WfActivity> subflowActivities) throws RootException {
        // Returns the activity of the first candidate, in getWfActivities order, on which the user
        // has an assignment. With no match the result is DEFAULT_VIEW, never NONE.
        for (WfActivity activity : activities) {
            Optional<WfAssignment> wfAssignmentOpt = getWfAssignmentForUser(
                    sharkTransaction, wfResource, processId, activity, definitions, subflowActivities);
            if (wfAssignmentOpt.isPresent()){
                WfAssignment wfAssignment = wfAssignmentOpt.get();
                return new NextActivityResult(wfAssignment.activity(sharkTransaction));
            }
        }
        return new NextActivityResult(ForwardType.DEFAULT_VIEW);
    }

    private static Optional<WfAssignment> getWfAssignmentForUser(SharkTransaction sharkTransaction, WfResource wfResource, String processId, WfActivity activity,
                                                                 List<String> definitions, List<WfActivity> subflowActivities) throws RootException {
        // Decides whether the user holds an assignment for one candidate activity. The subflow
        // test is a substring check: the first running type-3 activity whose key contains
        // processId is chosen, and that same one is used for every candidate.
        String activityId = activity.key(sharkTransaction);
        //biegnie po subprocesach, nie wszystkich zadaniach
        Optional<WfActivity> subflowActivityOptional = subflowActivities.stream().filter(subflowActivity -> Sneaky.throwing(() ->
                subflowActivity.key(sharkTransaction).contains(processId))).findFirst();
        if(subflowActivityOptional.isPresent()) {
            String subflowActivityKey = subflowActivityOptional.get().key(sharkTransaction);
            String subflowActivityDefinition = getActivityDefId(sharkTransaction, processId, subflowActivityKey);
            // With such a subflow present, the filter is checked against the subflow activity's
            // definition, not the candidate's own. The assignment is then looked up in the
            // candidate's container process.
            if ((definitions == null || definitions.contains(subflowActivityDefinition))) {
                String activityProcessId = activity.container(sharkTransaction).key(sharkTransaction);
                WfAssignment wfAssignment = GetWfAssignment(sharkTransaction, getExecutionAdministration(sharkTransaction),
                        activityProcessId, activityId, wfResource.resource_key(sharkTransaction));
                // GetWfAssignment returns null on errors as well as when the user has no
                // assignment, so both cases give an empty Optional.
                if (wfAssignment != null) {
                    return Optional.of(wfAssignment);
                }
            }
        } else {
            // Without a subflow, the candidate must pass the definition filter and its own key
            // must contain processId before its assignment is looked up in processId.
            String definition = getActivityDefId(sharkTransaction, processId, activityId);
            if ((definitions == null || definitions.contains(definition)) && activityId.contains(processId)) {
                WfAssignment wfAssignment = GetWfAssignment(sharkTransaction, getExecutionAdministration(sharkTransaction),
                        processId, activityId, wfResource.resource_key(sharkTransaction));
                if (wfAssignment != null) {
                    return Optional.of(wfAssignment);
                }
            }
        }
        return Optional.empty();
    }

	/**
	 * Zwraca pierwsze zadanie u¿ytkownika w procesie.
	 */
	public static NextActivityResult getNextWfActivityForUser(
			SharkTransaction sharkTransaction,
			String userName,
			String userPassword, 
			String sharkEngineName,
			String sharkScope,
			String processId,
			String activityId,
            String[] activityDefinitionIds) throws BaseException, ConnectFailed, NotConnected, NotEnabled, InvalidQuery {
		try {
            // The Shark connection is opened from userName; the resource object it yields is the
            // user whose assignments are searched. The catch clauses rethrow each exception
            // unchanged.
            WfResource resource = SharkUtils.createSharkConnection(userName).getResourceObject(sharkTransaction);
            return getNextWfActivityForUser(sharkTransaction, resource, processId, activityId, activityDefinitionIds);
		} catch (BaseException be) {
			throw be;
		} catch (NotConnected nc) {
			throw nc;
		} catch (NotEnabled ne) {
			throw ne;
		} catch (InvalidQuery iq) {
			throw iq;
		}
	}
	
	/**
	 * Zwraca identyfikator nastêpnego zadania dla u¿ytkownika.
	 * Przyjmowana jest zgodnoœæ nazwy u¿ytkownika z nazw¹ u¿ytkownika przypisanego do zadania.
	 * Wynikowe zadanie nale¿y do tego samego procesu, co zadanie wejœciowe.
	 * 
	 * @param username nazwa u¿ytkownika
	 * @param userPassword has³o u¿ytkownika
	 * @param sharkEngineName nazwa silnika
	 * @param sharkScope scope (?)
	 * @param processId identyfikator procesu
	 * @param activityId identyfikator zadania
	 * @return identyfikator szukanego zadania, null w przypadku niespe³nienia warunków 
	 * @throws BaseException
	 * @throws ConnectFailed
	 * @throws NotConnected
	 * @throws NotEnabled
	 * @throws InvalidQuery
	 */
	public static String getNextWfActivityIdForUser(
			SharkTransaction sharkTransaction, 
			String userName,
			String userPassword,
			String sharkEngineName,
			String sharkScope,
			String processId,
			String activityId) throws BaseException, ConnectFailed, NotConnected, NotEnabled, InvalidQuery {
        // Delegates with a null action name, so no button attribute is consulted and only
        // simulation or NEXT_ACTIVITY supplies the candidate ids.
        return getNextWfActivityIdForUser(sharkTransaction, userName, userPassword, sharkEngineName, sharkScope, processId, activityId, null);
	}

    /**
     * Zwraca identyfikator nastêpnego zadania dla u¿ytkownika.
     * Przyjmowana jest zgodnoœæ nazwy u¿ytkownika z nazw¹ u¿ytkownika przypisanego do zadania.
     * Wynikowe zadanie nale¿y do tego samego procesu, co zadanie wejœciowe.
     *
     * @param username nazwa u¿ytkownika
     * @param userPassword has³o u¿ytkownika
     * @param sharkEngineName nazwa silnika
     * @param sharkScope scope (?)
     * @param processId identyfikator procesu
     * @param activityId identyfikator zadania
     * @param actionName nazwa button-a
     * @return identyfikator szukanego zadania, null w przypadku niespe³nienia warunków
     * @throws BaseException
     * @throws ConnectFailed
     * @throws NotConnected
     * @throws NotEnabled
     * @throws InvalidQuery
     */
    public static String getNextWfActivityIdForUser(
            SharkTransaction sharkTransaction,
            String userName,
            String userPassword,
            String sharkEngineName,
            String sharkScope,
            String processId,
            String activityId,
            String actionName) throws BaseException, ConnectFailed, NotConnected, NotEnabled, InvalidQuery {

        // Returns the key of the next activity only when a next-activity value exists and the
        // search forwards to an activity. A null value, DEFAULT_VIEW or NONE all give null.
        Activity activity = getActivityDefinition(sharkTransaction, processId, activityId);
        String nextActivityValue = resolveNextActivityValue(sharkTransaction, activity, processId, activityId, actionName);

        if(nextActivityValue != null){
            NextActivityResult nextActivityResult = getWfActivityForUser(sharkTransaction, nextActivityValue, activity, userName, userPassword,
                    sharkEngineName, sharkScope, processId, activityId);
            Optional<WfActivity> nextActivity = nextActivityResult.nextActivity();
            if(nextActivity.isPresent()){
                return nextActivity.get().key(sharkTransaction);
            }
        }
        
        return null;
    }

    /**
     * Zwraca nastêpne zadanie dla u¿ytkownika.
     * Przyjmowana jest zgodnoœæ nazwy u¿ytkownika z nazw¹ u¿ytkownika przypisanego do zadania.
     * Wynikowe zadanie nale¿y do tego samego procesu, co zadanie wejœciowe.
     *
     * @param username nazwa u¿ytkownika
     * @param userPassword has³o u¿ytkownika
     * @param sharkEngineName nazwa silnika
     * @param sharkScope scope (?)
     * @param processId identyfikator procesu
     * @param activityId identyfikator zadania
     * @param actionName nazwa button-a
     * @return wynik wyszukiwania nastêpnego zadania
     * @throws BaseException
     * @throws ConnectFailed
     * @throws NotConnected
     * @throws NotEnabled
     * @throws InvalidQuery
     */
	public static NextActivityResult getNextWfActivityForUser(
			SharkTransaction sharkTransaction,
			String userName,
			String userPassword,
			String sharkEngineName,
			String sharkScope,
			String processId,
			String activityId,
            String actionName) throws BaseException, ConnectFailed, NotConnected, NotEnabled, InvalidQuery {
		
			// Same resolution as getNextWfActivityIdForUser, but it keeps the full
			// NextActivityResult.
			Activity activity = getActivityDefinition(sharkTransaction, processId, activityId);
            String nextActivityValue = resolveNextActivityValue(sharkTransaction, activity, processId, activityId, actionName);

            if(nextActivityValue != null){
                return getWfActivityForUser(
                        sharkTransaction, 
                        nextActivityValue, 
                        activity, 
                        userName, 
                        userPassword, 
                        sharkEngineName, 
                        sharkScope, 
                        processId, 
                        activityId);
            } else {
                // With no next-activity value configured, the user is sent to the default view and
                // no search takes place.
                return new NextActivityResult(ForwardType.DEFAULT_VIEW);
            }
	}

    private static String resolveNextActivityValue(SharkTransaction sharkTransaction, Activity activity, String processId, String activityId,
                                            String actionName) throws BaseException {
        // Returns one of three kinds of value: null means no next activity is configured, a blank
        // string means derive candidates from the process transitions, and any other text is a
        // line-separated list of definition ids. Simulation always asks for derivation. A matching
        // action button takes precedence over the activity's NEXT_ACTIVITY extended attribute.
        if (SimulationUtils.isInSimulation()) {
            return StringUtils.EMPTY;
        }
        String nextActivityForButton = getNextActivityForButton(sharkTransaction, actionName, processId, activityId);
        if (nextActivityForButton != null) {
            return resolveNextActivityForButton(nextActivityForButton);
        }

        ExtendedAttribute nextActivityEa = activity.getExtendedAttributes().getFirstExtendedAttributeForName("NEXT_ACTIVITY");
        // Without a button match, the NEXT_ACTIVITY value is returned as it is, or null when the
        // attribute is absent.
        return nextActivityEa == null ? null : nextActivityEa.getVValue();
    }


	private static String getNextActivityForButton(SharkTransaction transaction,
                                            final String actionName,
                                            final String processId,
                                            final String activityId) throws BaseException {
	    // Without an action name there is no button to match, so the caller falls back to
	    // NEXT_ACTIVITY.
	    if (actionName == null) {
	        return null;
        }

        String[][] extAttrNameValuePairs = Shark.getInstance().getAdminInterface().getAdminMisc()
                .getActivitiesExtendedAttributeNameValuePairs(transaction, processId, activityId);

        Map<String, String> attributes = Maps.newHashMap();
        boolean correctActionButton = false;
        // Each pair is [name, value]. An ACTION_ACCEPT_BUTTON value holds key=value lines, and a
        // block is kept only if one of its values equals actionName, ignoring case; the scan stops
        // after that block. For the lines name=Accept and nextActivity=A1;A2 with action accept,
        // the result is A1 and A2 joined by CRLF.
        for (int i = 0; i < extAttrNameValuePairs.length; i++) {

            String attributeName = extAttrNameValuePairs[i][0];
            if("ACTION_ACCEPT_BUTTON".equalsIgnoreCase(attributeName)){
                String attributeValues = extAttrNameValuePairs[i][1];

                // Splits on any common line break: CRLF, LF, CR, the line and paragraph
                // separators, NEL or form feed.
                String[] sExtAttrValueLines = attributeValues.split("\r\n|[\n\r\u2028\u2029\u0085\f]");
                //matching values
                for (int j = 0; j < sExtAttrValueLines.length; j++) {
                    // The limit of 2 splits at the first '=' only, so a value may itself contain
                    // '='. Lines without '=' are skipped.
                    String[] line = sExtAttrValueLines[j].split("=", 2);
                    if (line.length < 2) {
                        continue;
                    }

                    // Matching is done on the value side of each line, not on the key.
                    if(actionName.equalsIgnoreCase(line[1])){
                        correctActionButton = true;
                    }
                    // Entries are stored before a match is known and cleared when the block has
                    // none, so keys from a non-matching block never carry into the next one.
                    attributes.put(line[0], line[1]);
                }
                if(!correctActionButton){
                    attributes.clear();
                }
            }
            if(correctActionButton){
                break;
            }
        }
        // The key nextActivity is looked up case-sensitively. Semicolons become CRLF so that
        // getWfActivityForUser can split the ids the same way as a NEXT_ACTIVITY value.
        String nextActivityAttr = attributes.get("nextActivity");
        if(nextActivityAttr != null){
            nextActivityAttr = nextActivityAttr.replaceAll(";", "\r\n");
        }

        return nextActivityAttr;
    }

    private static NextActivityResult getWfActivityForUser(
            SharkTransaction sharkTransaction,
            String nextActivityValue,
            Activity activity,
            String username,
			String userPassword,
            String sharkEngineName,
            String sharkScope,
            String processId,
            String activityId) throws ConnectFailed, BaseException, InvalidQuery, NotEnabled, NotConnected {
        String[] activityDefinitionIds;
        
        // A non-blank value is split into definition ids on line breaks; a blank one triggers
        // derivation from the activity's outgoing transitions. If derivation finds nothing the
        // array is empty, and getNextWfActivityForUser then applies no definition filter at all.
        if(!StringUtils.isBlank(nextActivityValue)){
            activityDefinitionIds = nextActivityValue.split("\r\n|[\n\r\u2028\u2029\u0085\f]");
        } else {
            //Próbujemy określić następny automatycznie
            Set<String> activityDefinitionIdsSet = getNextActivityDefinitionIds(activity);
            activityDefinitionIds = activityDefinitionIdsSet.toArray(new String[0]);
        }
        return getNextWfActivityForUser(sharkTransaction,
                username,
                userPassword,
                sharkEngineName,
                sharkScope,
                processId,
                activityId,
                activityDefinitionIds);
    }

    private static String resolveNextActivityForButton(String nextActivityForButton) {
        // The button values true and false, in any case, mean derive from transitions and no next
        // activity; anything else is taken as the id list.
        if (nextActivityForButton.equalsIgnoreCase("true")) {
            return StringUtils.EMPTY;
        } else if (nextActivityForButton.equalsIgnoreCase("false")) {
            return null;
        } else {
            return nextActivityForButton;
        }
    }

    private static Set<String> getNextActivityDefinitionIds(Activity activity) {
        // Starts the walk with an empty set of visited transition ids.
        return getNextActivityDefinitionIds(activity, new HashSet<>());
    }

    private static Set<String> getNextActivityDefinitionIds(Activity activity, Set<String> checkedTransitions) {
        // Depth-first walk over outgoing transitions: a target of activity type 1 or 3 is a
        // result, and any other target is walked through. checkedTransitions is shared across the
        // whole walk, so each transition is followed once and loops in the graph end. The
        // LinkedHashSet keeps discovery order: with A to R (other type) to B (type 1) and A to C
        // (type 3), the set is B then C when R's transition is listed first.
        Set<String> validOutgoingActivities = new LinkedHashSet<>();

        // The activity is made read-only and its caches built before its outgoing transitions are
        // read; each transition gets the same before getToActivity is called.
        activity.setReadOnly(true);
        activity.initCaches();

        for (Transition outgoingTransition : activity.getOutgoingTransitions()) {
            String transitionId = outgoingTransition.getId();
            if (checkedTransitions.contains(transitionId)) continue;
            checkedTransitions.add(transitionId);
            outgoingTransition.setReadOnly(true);
            outgoingTransition.initCaches();

            int activityType = outgoingTransition.getToActivity().getActivityType();

            // zadania typu 1 i 3 są wynikiem, pozostałe są przechodzone dalej
            if (activityType == 1 || activityType == 3) {
                validOutgoingActivities.add(outgoingTransition.getToActivity().getId());
            } else {
                validOutgoingActivities.addAll(getNextActivityDefinitionIds(outgoingTransition.getToActivity(), checkedTransitions));
            }
        }

        return validOutgoingActivities;
    }

	/**
	 * Zwraca pierwsze zadanie u¿ytkownika w procesie.
	 */
	public static String getNextWfActivityIdForUser(
			String userName,
			String userPassword,
			String sharkEngineName,
			String sharkScope,
			String processId,
			String activityId) {
		// Opens its own transaction for the search with no action name. Any Throwable is logged
		// and rolled back and gives null, the same answer as a search that finds nothing.
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			String result = getNextWfActivityIdForUser(
					sharkTransaction, 
					userName,
					userPassword,
					sharkEngineName, 
					sharkScope,
					processId,
					activityId);
			sharkTransaction.commit();
			return result;
		}
		catch (Throwable throwable) {
			log.error(throwable.getMessage(), throwable);
			try	{
			   	Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e1) {
			   	log.error(e1.getMessage(), e1);
			}
			try {
				sharkTransaction.rollback();
			}
			catch (Exception e2) {
				log.error(e2.getMessage(), e2);
			}
		}
		finally {
			try	{
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} 
			catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
			try {
				sharkTransaction.release();
			} catch (Exception e3) {
				log.error(e3.getMessage(), e3);
			}
		}
		return null;
	}
	
	public static Activity getActivityDefinition(
			SharkTransaction sharkTransaction,
			String processId,
			String activityId) throws BaseException {
		// Maps the instance ids to the activity definition id through AdminMisc, loads the
		// instance's XPDL process with its package version, and returns the matching activity
		// through WorkflowProcessWrapper.
		String activityDefId = Shark.getInstance().getAdminInterface().getAdminMisc()
				.getActivityDefinitionId(sharkTransaction, processId, activityId);
        WorkflowProcess workflowProcess = getWorkflowProcessById(sharkTransaction, processId);
        WorkflowProcessWrapper workflowProcessWrapper = new WorkflowProcessWrapper(workflowProcess);
        return workflowProcessWrapper.getActivity(activityDefId);
	}
	
	public static Activity getActivityDefinition(
			String processId,
			String activityId) throws BaseException {
		// Self-transaction wrapper; although it declares BaseException, every failure is caught,
		// logged and answered with null.
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			Activity result = getActivityDefinition(sharkTransaction, processId, activityId);
			sharkTransaction.commit();
			return result;
		}
		catch (Throwable throwable) {
			log.error(throwable.getMessage(), throwable);
			try	{
			   	Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e1) {
			   	log.error(e1.getMessage(), e1);
			}
			try {
				sharkTransaction.rollback();
			}
			catch (Exception e2) {
				log.error(e2.getMessage(), e2);
			}
		}
		finally {
			try	{
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} 
			catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
			try {
				sharkTransaction.release();
			} catch (Exception e3) {
				log.error(e3.getMessage(), e3);
			}
		}
		return null;
	}
	
	public static ExecutionAdministration getExecutionAdministration(SharkTransaction st) throws BaseException, ConnectFailed {
		// Returns the ExecutionAdministration from SharkUtils; st is not passed to it.
		return SharkUtils.getExecutionAdministration();
	}
	
	public static String getActivityPerformers(SharkTransaction st, WfActivity wfActivity) throws BaseException {
		// Joins the resource keys of every assignee of the activity with ';', for example u1;u2
		// for two assignments. An activity without assignments gives an empty string. Exactly
		// how_many objects are read from the iterator.
		StringBuilder sbDeadlineUser = new StringBuilder();
		WfAssignmentIterator wfAssignmentIterator = wfActivity.get_iterator_assignment(st);
		int iPerformerCnt = wfAssignmentIterator.how_many(st);
		for(int k=0;k<iPerformerCnt;k++)
		{
			WfAssignment afAssignment = wfAssignmentIterator.get_next_object(st);
			String sUser = afAssignment.assignee(st).resource_key(st);
			if(sbDeadlineUser.length()>0) 
			{
				sbDeadlineUser.append(";");
			}
			sbDeadlineUser.append(sUser);
		}
		return sbDeadlineUser.toString();
	}
	
	
	public static Set<WfActivity> getRunningActivitiesForProcess(SharkTransaction st, String sProcessId) throws RootException
	{
		// Collects not-started and running activities whose container key equals this process's
		// key, so activities whose container key differs are left out. It uses the retrying
		// GetWfProcess and raises a BaseException when that yields null. The HashSet keeps no
		// order.
		Set<WfActivity> setActivities = new HashSet<WfActivity>();
		ExecutionAdministration ea = getExecutionAdministration(st);
		WfProcess wfProcess = GetWfProcess(st, ea, sProcessId);
		if (wfProcess == null)
		{
			throw new BaseException("Nie udało się pobrać procesu: " + sProcessId);
		}
		WfActivityIterator wfActivityIterator = wfProcess.get_activities_in_state(st, "open.not_running.not_started");
		int iCnt = wfActivityIterator.how_many(st);

		log.info("Liczba zadan do pobrania danych: "+iCnt);
		for(int z=0;z<iCnt;z++)
		{
			WfActivity wfActivity = wfActivityIterator.get_next_object(st);
			if(wfActivity.container(st).key(st).equals(wfProcess.key(st)))
			{
				setActivities.add(wfActivity);
			}
		}

		//sprawdzamy zadania w stanie open.running
		WfActivityIterator wfActivityIteratorOpen = wfProcess.get_activities_in_state(st, "open.running");
		int iCntOpen = wfActivityIteratorOpen.how_many(st);
		log.info("Liczba otwartych zadan do pobrania danych:"+iCntOpen);
		for(int z=0;z<iCntOpen;z++)
		{
			WfActivity wfActivityOpen = wfActivityIteratorOpen.get_next_object(st);
			if(wfActivityOpen.container(st).key(st).equals(wfProcess.key(st)))
			{
				setActivities.add(wfActivityOpen);
			}
		}
		// The disconnect runs only when every call before it has succeeded; an earlier exception
		// skips it.
		ea.disconnect(st);
		return setActivities;
	}
	public static WfActivity getPreviousActivity(String sProcessId,String sAcitivityId)
	{
		// Self-transaction wrapper; any Throwable is logged and gives null, the same result as an
		// instance with no earlier completed activity.
		SharkTransaction sharkTransaction = null;
		try
		{
			sharkTransaction = Shark.getInstance().createTransaction();
			WfActivity wfActivity = getPreviousActivity(sharkTransaction, sProcessId, sAcitivityId);
			sharkTransaction.commit();
			return wfActivity;
		}
		catch (Throwable throwable) {
			log.error(throwable.getMessage(), throwable);
			try
			{
			   	Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e1)
			{
			   	log.error(e1.getMessage(), e1);
			}
			try {
				sharkTransaction.rollback();
			}
			catch (Exception e2) {
				log.error(e2.getMessage(), e2);
			}
		}
		finally {
			try
			{
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} catch (Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
			try {
				sharkTransaction.release();
			}
			catch (Exception e3) {
				log.error(e3.getMessage(), e3);
			}
		}
		return null;
	}
	
	//Zwraca poprzednie zadanie
	public static WfActivity getPreviousActivity(
			SharkTransaction sharkTransaction,
			String sProcessId,
			String sActivityId) throws Exception
	{
		WfProcess wfProcess = getWfProcess(sharkTransaction, sProcessId);
		WfActivity wfActivity = getWfActivity(sharkTransaction, sProcessId, sActivityId);
		// The reference point is the last state change of the given activity. The result is the
		// completed activity of the same process whose last state change is the latest one
		// strictly before it. For a reference of 100 and completions at 40, 90 and 120, the one at
		// 90 is chosen.
		long lastStateTime = wfActivity.last_state_time(sharkTransaction).time;
		WfActivityIterator iterator = wfProcess.get_activities_in_state(sharkTransaction, "closed.completed");
		WfActivity latestActivity =null;
		try {
			WfActivity temp=null;
			temp = iterator.get_next_object(sharkTransaction);
			long latestTime=0;
			// Iteration ends when get_next_object returns null. On a tie the first activity seen
			// is kept, and times of 0 or less are never chosen because latestTime starts at 0. A
			// BaseException during iteration discards any candidate already found, and null is
			// returned.
			while(temp!=null){
				long temptime = temp.last_state_time(sharkTransaction).time;
				if(latestTime<temptime && temptime < lastStateTime){
					latestTime=temptime;
					latestActivity=temp;
				}
				temp = iterator.get_next_object(sharkTransaction);
			}
			if(latestActivity==null){
				log.info("Nie ma poprzedniego zadania");
			}
		} catch (BaseException e) {
			log.error(e.getMessage(), e);
			latestActivity = null;
		}
		
		return latestActivity;
	}

    public static XpdlPackageManager getPackageManager(){
        // Single point of access to the XpdlPackageManager instance used by the definition
        // lookups.
        return XpdlPackageManager.getInstance();
    }

	
}
