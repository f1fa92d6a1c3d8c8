// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.usertransaction;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.internal.usertransaction.UserTransactionFactory;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/** Makes user-store transactions over new database transactions of the persistence layer. */
public class SharkDODSUserTransactionFactory implements UserTransactionFactory {

	public void configure(CallbackUtilities cus) throws RootException {
	}

	public UserTransaction createTransaction() throws TransactionException {
		try {
			return new SharkDODSUserTransaction(DODS.getDatabaseManager().createTransaction());
		} catch (Exception e) {
			throw new TransactionException("Cannot create DODS transaction", e);
		}
	}
}
