/*
 * At TRACE level, logs the call stack that led to a transaction, tagged with the transaction's
 * hash code. The output is cut after the deepest frame whose class starts with one of the
 * application package prefixes.
 */
package com.talrarex.enhydra.shark;

import com.lutris.appserver.server.sql.DBTransaction;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class TransactionCalleeLogger {

	/**
	 * Package prefixes treated as the application's own classes when choosing where to cut the
	 * trace.
	 */
	private final static String[] systemClassPrefixes = { "com.talrarex", "com.valdador" };

	/**
	 * Static synchronization keeps the lines of one call contiguous in the log across threads.
	 */
	public synchronized static void logCallee(Logger log, DBTransaction transaction) {
        try {
            if (!log.isTraceEnabled()) {
                return;
            }

            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            if (stackTraceElements == null || stackTraceElements.length <= 3) {
                return;
            }

            List<String> stackLogs = new ArrayList<String>();
            int iLastSystemClassPos = 0;
            // The first three frames are skipped. Entry j in stackLogs comes from frame j + 3.
            for(int i=3; i < stackTraceElements.length; i++) {
                StackTraceElement stackTraceElement = stackTraceElements[i];

                String className = stackTraceElement.getClassName();
                String stackLog = "transationId: ";
                stackLog = stackLog.concat(String.valueOf(transaction.hashCode())).concat(", ");
                stackLog = stackLog.concat(className).concat(".");
                stackLog = stackLog.concat(stackTraceElement.getMethodName()).concat(", line: ");
                stackLog = stackLog.concat(String.valueOf(stackTraceElement.getLineNumber()));
                stackLogs.add(stackLog);

                for(String systemClassPrefix : systemClassPrefixes) {
                    if (className.startsWith(systemClassPrefix)) {
                         // The stored position i - 2 equals j + 1, a count that includes the
                         // matching entry. For example, a last match at frame 5 is entry 2, so
                         // three entries are kept.
                         iLastSystemClassPos = new Integer(i - 2);//Bez 3 metody, tej w której jestem plus jedna która przekazuje transakcję 
                         break;
                    }
                }
            }//for

            // When no frame matches, the position stays 0 and the sublist is empty, so nothing is
            // logged.
            if (stackLogs.size() >= iLastSystemClassPos) {
                stackLogs = stackLogs.subList(0, iLastSystemClassPos);
            }

            for(String stackLog : stackLogs) {
                log.trace("createDBTransaction callee: " + stackLog);
            }//for
        } catch (Exception e) {
            // Errors are logged instead of propagated, so tracing never fails the caller.
            log.error(e.getMessage(), e);
        }
	}//logCallee
	
}
