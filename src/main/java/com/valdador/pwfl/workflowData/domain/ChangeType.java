/*
 * The kinds of change a DatafieldHistory row can record.
 */
package com.valdador.pwfl.workflowData.domain;

public enum ChangeType {

    ADD,
    RENAME,
    REMOVE
}
