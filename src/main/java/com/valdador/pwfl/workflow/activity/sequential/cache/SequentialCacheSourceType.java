/*
 * Lists the two sources that sequential activities can come from.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache;

/**
 * Activities source type.
 */
public enum SequentialCacheSourceType {

    VIEW,
    USER_ACTIVITIES,
}
