/*
 * Creates Shark user transactions on top of the DODS transaction factory base class, after
 * configure has read the maximum transaction count and timeout from Shark callback properties.
 * Each createTransaction call goes through a Glowroot-traced helper that wraps a new DODS
 * transaction in an adapter and tags the trace with that transaction's hash code.
 */
package com.talrarex.enhydra.shark.usertransaction;

import com.valdador.pwfl.transaction.AbstractDodsTransactionFactory;
import com.valdador.pwfl.transaction.support.UserTransactionAdapter;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.val;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.internal.usertransaction.UserTransactionFactory;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.glowroot.agent.api.Instrumentation;

public class DODSExtendedUserTransactionFactory extends AbstractDodsTransactionFactory implements UserTransactionFactory {
    private static final String TIMEOUT_PARAM_NAME = "DODSExtendedUserTransactionFactory.timeout";
    private static final String MAX_TRANSACTION_COUNT_PARAM_NAME = "DODSExtendedUserTransactionFactory.maxTransactionCount";

    public void configure(CallbackUtilities cus) throws RootException {
        // Missing properties default to 20 transactions and 300 seconds; both values are parsed
        // before either setter runs, so a non-numeric value throws NumberFormatException and
        // leaves both settings unchanged.
        int maxTransactions = Integer.parseInt(cus.getProperty(MAX_TRANSACTION_COUNT_PARAM_NAME, "20"));
        int timeout = Integer.parseInt(cus.getProperty(TIMEOUT_PARAM_NAME, "300"));
        setMaxTransactionCount(maxTransactions);
        setTimeout(timeout);
        logger.info("UserTransactionFactory: maxTransactionCount={}, timeout={} [s]", maxTransactions, timeout);
    }

    @Override
    public UserTransaction createTransaction() throws TransactionException {
        // The helper returns metadata only so the trace entry can read its id; callers get just
        // the adapter.
        return createSharkUserTransactionWithTrace().getSharkUserTransaction();
    }

    /**
     * The {{_.id}} placeholder reads the returned object's id through its Lombok getter, so
     * renaming that field changes the trace message.
     */
    @Instrumentation.TraceEntry(
            timer = "Creating shark user transaction",
            message = "Creating shark user transaction [{{_.id}}]"
    )
    private CreatedTransactionMetadata createSharkUserTransactionWithTrace() throws TransactionException {
        val userTransactionAdapter = UserTransactionAdapter.create(createSharkTransaction(), true);
        // identifies the underlying DODS transaction in the trace entry
        Integer id = Optional.ofNullable(userTransactionAdapter.getDODSTransaction())
                .map(Object::hashCode)
                .orElse(null);
        // The id is null when the adapter holds no DODS transaction.
        return new CreatedTransactionMetadata(id, userTransactionAdapter);
    }

    @Getter
    @Setter
    @AllArgsConstructor
    private static class CreatedTransactionMetadata {
        private Integer id;
        private UserTransactionAdapter sharkUserTransaction;
    }
}
