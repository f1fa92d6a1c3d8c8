/*
 * Two after-create actions for a process button: STAY or GO_TO_PROCESS.
 */
package com.valdador.pwfl.applications.appfield.enums;

public enum ProcessButtonAfterCreateAction {
    STAY, GO_TO_PROCESS
}
