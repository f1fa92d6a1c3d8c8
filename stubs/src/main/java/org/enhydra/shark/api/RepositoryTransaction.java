// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api;

/** A unit of work against the engine's XPDL package repository. */
public interface RepositoryTransaction {

	void commit() throws TransactionException;

	void rollback() throws TransactionException;

	void release() throws TransactionException;
}
