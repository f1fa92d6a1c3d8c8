/*
 * Transaction factory that reads its limits from Shark configuration and creates DODS-backed Shark
 * transactions. Each creation is wrapped in a Glowroot trace entry tagged with an id derived from
 * the underlying DODS transaction. configure must run first so that the count and the timeout are
 * set before any transaction is created.
 */
package com.talrarex.enhydra.shark.transaction;

import com.valdador.pwfl.transaction.AbstractDodsTransactionFactory;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.transaction.SharkInternalTransaction;
import org.enhydra.shark.api.internal.transaction.TransactionFactory;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.glowroot.agent.api.Instrumentation;

public class DODSExtendedTransactionFactory extends AbstractDodsTransactionFactory implements TransactionFactory {

    private static final String MAX_TRANSACTION_COUNT_PARAM_NAME = "DODSExtendedTransactionFactory.maxTransactionCount";
    private static final String TIMEOUT_PARAM_NAME = "DODSExtendedTransactionFactory.timeout";

    @Override
    public void configure(CallbackUtilities cus) throws RootException {
        // Both properties fall back to 20 transactions and 300 seconds; a value that is not an
        // integer makes parseInt throw NumberFormatException.
        int maxTransactions = Integer.parseInt(cus.getProperty(MAX_TRANSACTION_COUNT_PARAM_NAME, "20"));
        int timeout = Integer.parseInt(cus.getProperty(TIMEOUT_PARAM_NAME, "300"));
        setMaxTransactionCount(maxTransactions);
        setTimeout(timeout);
        logger.info("UserTransactionFactory: maxTransactionCount={}, timeout={} [s]", maxTransactions, timeout);
    }

    @Override
    public SharkInternalTransaction createTransaction() throws TransactionException {
        // Goes through the traced helper so each creation is timed, then unwraps the transaction
        // from the returned metadata.
        return createSharkTransactionWithTrace().getSharkTransaction();
    }

    @Instrumentation.TraceEntry(
            timer = "Creating shark transaction",
            message = "Creating shark transaction [{{_.id}}]"
    )
    private CreatedTransactionMetadata createSharkTransactionWithTrace() throws TransactionException {
        ExtendedSharkTransaction sharkTransaction = createSharkTransaction();
        // The id is the hash code of the DODS transaction, or null when there is none; it is used
        // only by the trace message's {{_.id}} placeholder, which reads it from the returned
        // object.
        Integer id = Optional.ofNullable(sharkTransaction.getDODSTransaction())
                .map(Object::hashCode)
                .orElse(null);
        return new CreatedTransactionMetadata(id, sharkTransaction);
    }

    @AllArgsConstructor
    @Getter
    @Setter
    private static class CreatedTransactionMetadata {
        private Integer id;
        private ExtendedSharkTransaction sharkTransaction;
    }

}
