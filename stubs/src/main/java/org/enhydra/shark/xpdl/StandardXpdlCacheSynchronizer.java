// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.RepositoryTransaction;

/** Brings the engine's opened packages in line with the package repository. */
public class StandardXpdlCacheSynchronizer {

	/** Reloads every package the repository holds into the engine's XML interface. */
	public boolean synchronizeXPDLCache(RepositoryTransaction t) {
		return SharkEngineManager.getInstance().reloadPackagesFromRepository(t);
	}
}
