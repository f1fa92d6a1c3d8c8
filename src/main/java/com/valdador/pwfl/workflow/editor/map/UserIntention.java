/*
 * Kinds of intention a prompt can be classed as, including unknown.
 */
package com.valdador.pwfl.workflow.editor.map;

enum UserIntention {
    UNKNOWN_ACTION,
    CREATE_PROCESS_FROM_NAME,
    CREATE_PROCESS_WITH_DETAILS;
}
