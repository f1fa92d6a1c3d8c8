// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfProcessInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateConfigBundle;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateDatabaseManager;
import org.enhydra.shark.repositorypersistence.DODSRepositoryTransaction;
import org.enhydra.shark.repositorypersistence.HibernateRepositoryTransaction;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ActivitySet;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.SessionFactory;

/** Lookups and repository-transaction helpers of the engine. */
public class SharkUtilities {

	private static SessionFactory repositorySessionFactory;

	/** An open process instance, or null when there is none of that id. */
	public static WfProcessInternal getProcess(SharkTransaction t, String procId) throws BaseException {
		return WfEngine.processExists(t, procId) ? new WfProcessWrapper(procId) : null;
	}

	public static WfActivityInternal getActivity(SharkTransaction t, String procId, String actId) throws BaseException {
		return WfEngine.activityRowOrNull(t, procId, actId) == null ? null : new WfActivityWrapper(procId, actId);
	}

	public static WfAssignmentInternal getAssignment(SharkTransaction t, String procId, String actId, String username) throws BaseException {
		return WfEngine.assignmentRow(t, procId, actId, username) == null ? null : new WfAssignmentWrapper(procId, actId, username);
	}

	/** The user's resource, or null when the engine does not know the user yet. */
	public static WfResourceInternal getResource(SharkTransaction t, String username) throws BaseException {
		return WfEngine.resourceExists(t, username) ? new WfResourceImpl(username) : null;
	}

	public static WorkflowProcess getWorkflowProcess(String pkgId, String pkgVer, String pDefId) throws BaseException {
		return WfEngine.processDefinition(pkgId, pkgVer, pDefId);
	}

	/** The definition of an activity instance, looked up in the activity set of its block activity when it has one. */
	public static Activity getActivityDefinition(SharkTransaction t, WfActivityInternal act, WorkflowProcess wp, String blockActId) throws BaseException {
		String defId = act.activity_definition_id(t);
		if (blockActId != null) {
			for (Object o : wp.getActivitySets().toElements()) {
				Activity a = ((ActivitySet) o).getActivities().getActivity(defId);
				if (a != null) {
					return a;
				}
			}
		}
		return wp.getActivity(defId);
	}

	/** Process managers are named pkgId#version#processDefinitionId. */
	public static String getProcessMgrPkgId(String mgrName) {
		return part(mgrName, 0);
	}

	public static String getProcessMgrVersion(String mgrName) {
		return part(mgrName, 1);
	}

	public static String getProcessMgrProcDefId(String mgrName) {
		return part(mgrName, 2);
	}

	private static String part(String mgrName, int i) {
		String[] p = mgrName.split("#");
		return p.length > i ? p[i] : null;
	}

	/** Assignment keys handed to tool agents are activityId#username. */
	public static String getAssignmentActivityId(String assId) {
		int i = assId.indexOf('#');
		return i < 0 ? assId : assId.substring(0, i);
	}

	static String createAssignmentKey(String actId, String username) {
		return actId + "#" + username;
	}

	/**
	 * A new repository transaction: over a Hibernate session when the engine has a Hibernate
	 * database manager, else over a database transaction of the persistence layer.
	 */
	public static RepositoryTransaction createRepositoryTransaction() throws TransactionException {
		HibernateDatabaseManager hdm = SharkEngineManager.getInstance().getHibernateDatabaseManager();
		try {
			if (hdm != null) {
				return new HibernateRepositoryTransaction(hdm.createHibernateTransaction(repositorySessionFactory(hdm)));
			}
			return new DODSRepositoryTransaction(DODS.getDatabaseManager().createTransaction());
		} catch (TransactionException e) {
			throw e;
		} catch (Exception e) {
			throw new TransactionException("Cannot create repository transaction", e);
		}
	}

	private static synchronized SessionFactory repositorySessionFactory(HibernateDatabaseManager hdm) throws RootException {
		if (repositorySessionFactory == null) {
			repositorySessionFactory = hdm.buildSessionFactory(HibernateConfigBundle.builder()
					.postgresConfigPath("shark/repositorypersistence/psql/hibernate.cfg.xml")
					.mssqlConfigPath("shark/repositorypersistence/mssql/hibernate.cfg.xml")
					.oracleConfigPath("shark/repositorypersistence/oracle/hibernate.cfg.xml")
					.h2ConfigPath("shark/repositorypersistence/h2/hibernate.cfg.xml")
					.build());
		}
		return repositorySessionFactory;
	}

	/** Brings the engine's loaded packages in line with the repository (through the configured XPDL cache synchronizer). */
	public static boolean synchronizeXPDLCache(RepositoryTransaction t) {
		return SharkEngineManager.getInstance().getXpdlCacheSynchronizer().synchronizeXPDLCache(t);
	}

	public static void commitRepositoryTransaction(RepositoryTransaction t) throws TransactionException {
		t.commit();
	}

	public static void rollbackRepositoryTransaction(RepositoryTransaction t, RootException cause) {
		if (t != null) {
			try {
				t.rollback();
			} catch (Exception e) {
				cause.addSuppressed(e);
			}
		}
	}

	public static void releaseRepositoryTransaction(RepositoryTransaction t) {
		if (t != null) {
			try {
				t.release();
			} catch (Exception ignored) {
				// released already or connection gone
			}
		}
	}
}
