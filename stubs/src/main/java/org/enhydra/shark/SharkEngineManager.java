// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.lang.reflect.Constructor;
import java.util.Properties;

import com.lutris.appserver.server.sql.ConnectionAllocator;
import com.lutris.appserver.server.sql.DatabaseManager;
import com.lutris.appserver.server.sql.LogicalDatabase;
import com.lutris.appserver.server.sql.standard.StandardConnectionAllocator;
import com.lutris.appserver.server.sql.standard.StandardLogicalDatabase;
import com.lutris.util.Config;

import org.enhydra.dods.Common;
import org.enhydra.dods.DODS;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.internal.instancepersistence.PersistentManagerInterface;
import org.enhydra.shark.api.internal.processlocking.LockMaster;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.api.internal.transaction.TransactionFactory;
import org.enhydra.shark.api.internal.usertransaction.UserTransactionFactory;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.api.internal.working.ObjectFactory;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateDatabaseManager;
import org.enhydra.shark.transaction.SharkDODSTransactionFactory;
import org.enhydra.shark.usertransaction.SharkDODSUserTransactionFactory;
import org.enhydra.shark.xpdl.StandardXpdlCacheSynchronizer;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.XMLInterfaceForJDK13;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * Builds the engine's parts from its settings (init) and hands them out. Settings read:
 * DatabaseManager.Databases (default sharkdb), DatabaseManager.DefaultDatabase,
 * DatabaseManager.DB.&lt;db&gt;.{ClassType|dbName, JdbcDriver, ConnectionAllocator, Connection.*},
 * HibernateDatabaseManagerClassName, TransactionManagerClassName, UserTransactionManagerClassName,
 * LockMasterClassName, RepositoryPersistenceManagerClassName, ToolAgentManagerClassName,
 * XMLInterfaceClassName, XPDLCacheSynchronizerClassName, EXTERNAL_PACKAGES_REPOSITORY,
 * DefaultToolAgent.
 */
public class SharkEngineManager {

	private static final SharkEngineManager INSTANCE = new SharkEngineManager();

	private CallbackUtilities callbackUtilities;
	private HibernateDatabaseManager hibernateDatabaseManager;
	private TransactionFactory transactionFactory;
	private UserTransactionFactory userTransactionFactory;
	private LockMaster lockMaster;
	private org.enhydra.shark.api.internal.assignment.AssignmentManager assignmentManager;
	private RepositoryPersistenceManager repositoryPersistenceManager;
	private ToolAgentManagerImpl toolAgentManager;
	private StandardXpdlCacheSynchronizer xpdlCacheSynchronizer;
	private final ObjectFactory objectFactory = new ObjectFactoryImpl();
	private final PersistentManagerInterface instancePersistenceManager = new PersistentManagerImpl();
	protected XMLInterface xmlInterface;

	public static SharkEngineManager getInstance() {
		return INSTANCE;
	}

	/** Builds every part from the settings. */
	void init(Properties props) throws RootException {
		callbackUtilities = new CallbackUtilitiesImpl(props);
		Common.setProperties(props);
		hibernateDatabaseManager = create(props, "HibernateDatabaseManagerClassName", null);
		if (hibernateDatabaseManager != null) {
			hibernateDatabaseManager.configure(callbackUtilities);
		}
		startDatabases(props);
		transactionFactory = create(props, "TransactionManagerClassName", SharkDODSTransactionFactory.class.getName());
		transactionFactory.configure(callbackUtilities);
		userTransactionFactory = create(props, "UserTransactionManagerClassName", SharkDODSUserTransactionFactory.class.getName());
		userTransactionFactory.configure(callbackUtilities);
		lockMaster = create(props, "LockMasterClassName", null);
		if (lockMaster != null) {
			lockMaster.configure(callbackUtilities);
		}
		assignmentManager = create(props, "AssignmentManagerClassName", null);
		if (assignmentManager != null) {
			assignmentManager.configure(callbackUtilities);
		}
		repositoryPersistenceManager = create(props, "RepositoryPersistenceManagerClassName", RepositoryPersistenceManagerImpl.class.getName());
		toolAgentManager = create(props, "ToolAgentManagerClassName", ToolAgentManagerImpl.class.getName());
		xpdlCacheSynchronizer = create(props, "XPDLCacheSynchronizerClassName", StandardXpdlCacheSynchronizer.class.getName());
		xmlInterface = create(props, "XMLInterfaceClassName", XMLInterfaceForJDK13.class.getName());
	}

	/** Starts the persistence layer: one logical database per name in DatabaseManager.Databases. */
	private void startDatabases(Properties props) throws RootException {
		DatabaseManager dm = new DatabaseManager();
		String names = props.getProperty("DatabaseManager.Databases", "sharkdb");
		boolean any = false;
		for (String raw : names.split(",")) {
			String name = raw.trim().replace("\"", "");
			if (name.isEmpty()) {
				continue;
			}
			String prefix = "DatabaseManager.DB." + name + ".";
			String driver = props.getProperty(prefix + "JdbcDriver");
			String url = props.getProperty(prefix + "Connection.Url");
			String allocatorClass = props.getProperty(prefix + "ConnectionAllocator");
			if (url == null && allocatorClass == null) {
				continue;
			}
			String type = props.getProperty(prefix + "ClassType", props.getProperty(prefix + "dbName"));
			StandardLogicalDatabase db = new StandardLogicalDatabase(name, type, driver);
			try {
				if (driver != null && !driver.trim().isEmpty()) {
					Class.forName(driver.trim().replace("\"", ""));
				}
				Config config = new Config(props, prefix + "Connection");
				ConnectionAllocator allocator;
				if (allocatorClass == null) {
					allocator = new StandardConnectionAllocator(db, config);
				} else {
					Constructor<?> c = Class.forName(allocatorClass.trim()).getConstructor(LogicalDatabase.class, Config.class);
					allocator = (ConnectionAllocator) c.newInstance(db, config);
				}
				db.setConnectionAllocator(allocator);
			} catch (Exception e) {
				throw new RootException("Cannot start logical database " + name + ": " + e.getMessage(), e);
			}
			dm.addLogicalDatabase(db);
			any = true;
		}
		String def = props.getProperty("DatabaseManager.DefaultDatabase");
		if (def != null) {
			dm.setDefaultDatabase(def.trim().replace("\"", ""));
		}
		DODS.setDatabaseManager(any ? dm : null);
	}

	@SuppressWarnings("unchecked")
	private static <T> T create(Properties props, String key, String defaultClass) throws RootException {
		String cls = props.getProperty(key, defaultClass);
		if (cls == null || cls.trim().isEmpty()) {
			return null;
		}
		try {
			return (T) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RootException("Cannot create " + key + " " + cls + ": " + e, e);
		}
	}

	public CallbackUtilities getCallbackUtilities() {
		return callbackUtilities;
	}

	public HibernateDatabaseManager getHibernateDatabaseManager() {
		return hibernateDatabaseManager;
	}

	public TransactionFactory getTransactionFactory() {
		return transactionFactory;
	}

	public UserTransactionFactory getUserTransactionFactory() {
		return userTransactionFactory;
	}

	public LockMaster getLockMaster() {
		return lockMaster;
	}

	/** The configured assignment manager (AssignmentManagerClassName), or null when the engine's own rule applies. */
	public org.enhydra.shark.api.internal.assignment.AssignmentManager getAssignmentManager() {
		return assignmentManager;
	}

	public RepositoryPersistenceManager getRepositoryPersistenceManager() {
		return repositoryPersistenceManager;
	}

	public ToolAgentManagerImpl getToolAgentManager() {
		return toolAgentManager;
	}

	public ObjectFactory getObjectFactory() {
		return objectFactory;
	}

	public PersistentManagerInterface getInstancePersistenceManager() {
		return instancePersistenceManager;
	}

	public XMLInterface getXMLInterface() {
		return xmlInterface;
	}

	public StandardXpdlCacheSynchronizer getXpdlCacheSynchronizer() {
		return xpdlCacheSynchronizer;
	}

	/** Brings the XML interface in line with the package repository, in a repository transaction of its own. */
	void synchronizeXPDLCache() throws org.enhydra.shark.api.client.wfbase.BaseException {
		new PackageAdministrationImpl().refreshXPDLCache();
	}

	/** Loads into the XML interface every stored package version it does not hold yet; true when one was added. */
	public boolean reloadPackagesFromRepository(RepositoryTransaction t) {
		boolean added = false;
		try {
			for (Object id : repositoryPersistenceManager.getExistingXPDLIds(t)) {
				for (Object ver : repositoryPersistenceManager.getXPDLVersions(t, (String) id)) {
					if (xmlInterface.getPackageByIdAndVersion((String) id, (String) ver) == null) {
						Package p = (Package) org.enhydra.shark.xpdl.XMLUtil.deserialize(((RepositoryPersistenceManagerImpl) repositoryPersistenceManager)
								.getSerializedXPDLObject(t, (String) id, (String) ver));
						p.setInternalVersion((String) ver);
						p.initCaches();
						if (xmlInterface instanceof XMLInterfaceForJDK13) {
							((XMLInterfaceForJDK13) xmlInterface).registerPackage(p);
						}
						added = true;
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load packages from the repository: " + e.getMessage(), e);
		}
		return added;
	}
}
