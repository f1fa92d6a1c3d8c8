/*
 * Holds one id/value pair read from the input-variables JSON array.
 */
package com.valdador.pwfl.workflow.process.util;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InputVariableEntry {
    private String id;
    private String value;
}
