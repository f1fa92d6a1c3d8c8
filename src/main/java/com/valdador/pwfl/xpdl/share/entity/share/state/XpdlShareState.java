/*
 * Possible states of a share, stored by name in its state column.
 */
package com.valdador.pwfl.xpdl.share.entity.share.state;

public enum XpdlShareState {
    ACCEPTED, REJECTED, IN_PROGRESS, NOT_SHARED
}
