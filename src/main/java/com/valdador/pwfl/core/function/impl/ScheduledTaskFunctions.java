/*
 * Resolves a scheduled task's static identifier to its numeric id by running a
 * ScheduledTasksTableDAO lookup inside a Hibernate transaction supplied by TransactionWrapper.
 */
package com.valdador.pwfl.core.function.impl;

import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

@Functions
public class ScheduledTaskFunctions {

    @Function(accessibility = com.valdador.pwfl.core.function.Function.FunctionAccessibility.SERVER)
    public long scheduledTaskStaticIdToId(String staticId) {
        // The callback result comes back as Object and is cast to Long and unboxed, so the lookup
        // must yield a non-null Long.
        return (Long) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) (session) -> ScheduledTasksTableDAO.getIdByStaticId(session, staticId));
    }


}
