package com.valdador.pwfl.xpdl.differences;

import lombok.Builder;
import lombok.Getter;

/**
 * One difference found on an XPDL element: what changed, how, the old and the new value, and the
 * internal version of the new package.
 */
@Getter
@Builder
public class XpdlElementDifference {

    private final String version;
    private final XpdlElementDifferenceType xpdlElementDifferenceType;
    private final XpdlModificationType modificationType;
    private final String oldValue;
    private final String newValue;
}
