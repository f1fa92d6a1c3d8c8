package com.valdador.pwfl.xpdl.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A formal parameter of an XPDL process: its id and mode (IN, OUT, INOUT).
 */
@Getter
@Setter
public class FormalParameter {

    private String id;
    private String mode;
}
