/*
 * Four predefined view kinds, each built for every visible process.
 */
package com.valdador.pwfl.search.dynamic;

public enum ProcessSearchViewType {
    OPEN_ALL,
    OPEN_EXPIRED,
    FINISHED_ALL,
    FINISHED_LAST_7_DAYS,
}
