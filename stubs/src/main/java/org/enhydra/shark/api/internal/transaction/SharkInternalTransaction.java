// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.transaction;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;

/** The engine's own view of a transaction: its pending changes can be written before the commit. */
public interface SharkInternalTransaction extends SharkTransaction {

	void write() throws TransactionException;
}
