/*
 * Fixed set of lower-case index name prefixes, read through getName when index names are built.
 */
package com.valdador.pwfl.indexer.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum IndexPrefix {
    ACTIVITY("activity"),
    PROCESS("process");

    private final String name;
}
