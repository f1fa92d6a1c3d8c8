/*
 * Outcomes recorded per one-time action; only NOT_EXECUTED means still due.
 */
package com.valdador.pwfl.hook.onetime;

public enum ExecutionResult {
    EXECUTED,
    SKIPPED,
    NOT_EXECUTED
}
