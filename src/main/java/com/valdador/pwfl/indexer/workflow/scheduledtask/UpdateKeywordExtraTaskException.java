/*
 * Checked exception for a failed, partly failed or canceled update_by_query wait.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

public class UpdateKeywordExtraTaskException extends Exception {

    public UpdateKeywordExtraTaskException(String message) {
        super(message);
    }
}
