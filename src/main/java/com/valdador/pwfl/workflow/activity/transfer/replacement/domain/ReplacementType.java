/*
 * Three replacement modes, each with a lowercase text value that Lombok exposes through getValue.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ReplacementType {
    ALL("all"),
    NONE("none"),
    SELECTED("selected");

    private String value;

}
