// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

/** The engine: configured once with its settings, then reached through getInstance. */
public class Shark {

	private static Shark instance;

	private Properties properties;
	private final AdminInterface adminInterface = new AdminInterfaceImpl();

	private Shark(Properties properties) {
		this.properties = properties;
	}

	/** Configures and starts the engine with the given settings (kept, by reference, as its properties). */
	public static synchronized void configure(Properties props) {
		Shark shark = new Shark(props);
		instance = shark;
		try {
			SharkEngineManager.getInstance().init(props);
			// Like the engine, the stand-in restores the stored packages into its XML interface at start.
			SharkEngineManager.getInstance().synchronizeXPDLCache();
		} catch (RootException e) {
			instance = null;
			throw new IllegalStateException("Engine configuration failed: " + e.getMessage(), e);
		}
	}

	public static synchronized Shark getInstance() {
		if (instance == null) {
			throw new IllegalStateException("The engine is not configured (Shark.configure was not called)");
		}
		return instance;
	}

	public Properties getProperties() {
		return properties;
	}

	public SharkTransaction createTransaction() throws TransactionException {
		return SharkEngineManager.getInstance().getTransactionFactory().createTransaction();
	}

	public UserTransaction createUserTransaction() throws TransactionException {
		return SharkEngineManager.getInstance().getUserTransactionFactory().createTransaction();
	}

	public RepositoryTransaction createRepositoryTransaction() throws TransactionException {
		return SharkUtilities.createRepositoryTransaction();
	}

	public AdminInterface getAdminInterface() {
		return adminInterface;
	}

	public SharkConnection getSharkConnection() {
		return new SharkConnectionImpl();
	}

	/** The engine keeps no per-transaction caches of its own: instance data is always read from the tables. */
	public void emptyCaches(SharkTransaction t) {
	}

	/** Releases the process locks the transaction holds (when a lock master is configured). */
	public void unlockProcesses(SharkTransaction t) throws TransactionException {
		if (SharkEngineManager.getInstance().getLockMaster() != null) {
			try {
				SharkEngineManager.getInstance().getLockMaster().unlock(t);
			} catch (TransactionException e) {
				throw e;
			} catch (RootException e) {
				throw new TransactionException("Cannot unlock processes", e);
			}
		}
	}

	/** Whether the user exists and the password matches the stored digest. */
	public boolean validateUser(String username, String pwd) {
		try {
			return UserGroupAdministrationImpl.checkPassword(username, pwd);
		} catch (Exception e) {
			return false;
		}
	}

	/** Settings of the engine as a map. */
	Map<Object, Object> settings() {
		return properties;
	}
}
