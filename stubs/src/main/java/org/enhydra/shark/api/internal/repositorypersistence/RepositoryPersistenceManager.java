// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.repositorypersistence;

import java.util.List;

import org.enhydra.shark.api.RepositoryTransaction;

/** Stores XPDL packages by id and version. */
public interface RepositoryPersistenceManager {

	boolean doesXPDLExist(RepositoryTransaction t, String xpdlId) throws RepositoryException;

	boolean doesXPDLExist(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException;

	String getCurrentVersion(RepositoryTransaction t, String xpdlId) throws RepositoryException;

	List<String> getExistingXPDLIds(RepositoryTransaction t) throws RepositoryException;

	List<String> getXPDLVersions(RepositoryTransaction t, String xpdlId) throws RepositoryException;

	byte[] getXPDL(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException;
}
