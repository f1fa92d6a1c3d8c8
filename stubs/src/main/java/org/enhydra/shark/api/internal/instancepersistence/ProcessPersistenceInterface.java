// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.instancepersistence;

/** A stored process instance. */
public interface ProcessPersistenceInterface {

	String getId();

	String getState();
}
