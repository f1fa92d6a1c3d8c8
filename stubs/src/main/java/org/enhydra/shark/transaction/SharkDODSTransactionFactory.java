// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.transaction;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.transaction.SharkInternalTransaction;
import org.enhydra.shark.api.internal.transaction.TransactionFactory;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/** Makes engine transactions over new database transactions of the persistence layer. */
public class SharkDODSTransactionFactory implements TransactionFactory {

	public void configure(CallbackUtilities cus) throws RootException {
	}

	public SharkInternalTransaction createTransaction() throws TransactionException {
		try {
			return new SharkDODSTransaction(DODS.getDatabaseManager().createTransaction());
		} catch (Exception e) {
			throw new TransactionException("Cannot create DODS transaction", e);
		}
	}
}
