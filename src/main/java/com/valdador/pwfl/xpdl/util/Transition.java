package com.valdador.pwfl.xpdl.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A transition of an XPDL process as read by the package validator: its id, source and target
 * activity, condition type and, for a CONDITION transition, the condition text.
 */
@Getter
@Setter
public class Transition {

    private String id;
    private String from;
    private String to;
    private String type;
    private String condition;
}
