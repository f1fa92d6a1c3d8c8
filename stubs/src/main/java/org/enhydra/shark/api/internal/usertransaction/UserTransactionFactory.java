// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.usertransaction;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/** Makes the engine's user transactions. */
public interface UserTransactionFactory {

	void configure(CallbackUtilities cus) throws RootException;

	UserTransaction createTransaction() throws TransactionException;
}
