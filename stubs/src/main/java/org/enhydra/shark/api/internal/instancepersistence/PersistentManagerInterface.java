// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.instancepersistence;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;

/** Reads stored process instances. */
public interface PersistentManagerInterface {

	List getAllRunningProcessesWithDeadlines(SharkTransaction t) throws PersistenceException;
}
