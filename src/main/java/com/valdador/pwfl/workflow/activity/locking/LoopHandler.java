/*
 * Recognizes while-loop start and end applications by comparing tool or application ids with fixed
 * constants, and holds the parameter ids and iteration cap used by the runner.
 */
package com.valdador.pwfl.workflow.activity.locking;

import org.enhydra.shark.xpdl.elements.Tool;

public class LoopHandler {

    public static final int MAXIMUM_NUMBER_OF_LOOP_ITERATIONS = 10_000;
    public static final String START_WHILE_LOOP_APP_ID = "whileLoopStartAppId";
    public static final String START_WHILE_LOOP_NAME_PARAMETER_ID = "whileLoopStartAppParamLoopNameId";
    public static final String START_WHILE_LOOP_CONDITION_PARAMETER_ID = "whileLoopStartAppParamConditionId";
    public static final String END_WHILE_LOOP_APP_ID = "whileLoopEndAppId";

    public static boolean isAnyLoopAppId(String appid) {
        // Unlike the tool checks below, this calls equals on the argument, so a null id throws
        // NullPointerException.
        boolean isLoopStart = appid.equals(START_WHILE_LOOP_APP_ID);
        boolean isLoopEnd = appid.equals(END_WHILE_LOOP_APP_ID);
        return isLoopStart || isLoopEnd;
    }

    public static boolean isStartLoopTool(Tool tool) {
        return START_WHILE_LOOP_APP_ID.equals(tool.getId());
    }

    public static boolean isEndLoopTool(Tool tool) {
        return END_WHILE_LOOP_APP_ID.equals(tool.getId());
    }
}
