/*
 * Action categories the converter assigns, one per supported audit type.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.enums;

public enum MostUsedType {
    CREATE_PROCESS,
    RUN_VIEW,
    OPEN_USER_ACTIVITIES,
    PROCESS_TAB,
    OPEN_ARCHIVE,
    OPEN_DOCUMENT_CLASSES,
    OPEN_LINKS,
    OPEN_VIEWS
}
