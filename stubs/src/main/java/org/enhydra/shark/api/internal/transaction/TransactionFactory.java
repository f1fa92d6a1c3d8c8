// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.transaction;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/** Makes the engine's transactions. */
public interface TransactionFactory {

	void configure(CallbackUtilities cus) throws RootException;

	SharkInternalTransaction createTransaction() throws TransactionException;
}
