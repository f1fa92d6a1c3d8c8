/*
 * Row actions offered in search results; the converter maps each incoming action type onto the
 * constant with the same name.
 */
package com.valdador.pwfl.search.results;

public enum AdvanceProcessSearchResultActionType {
    OpenActivity,
    ShowActivityDetails,
    ResumeActivity,
    SuspendActivity,
    AbortActivity,
    ShowProcessHistory,
    AbortProcess,
    DeleteProcess
}
