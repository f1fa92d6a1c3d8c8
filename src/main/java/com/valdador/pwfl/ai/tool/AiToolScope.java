package com.valdador.pwfl.ai.tool;

/**
 * Where a tool is executed.
 */
public enum AiToolScope {
    SERVER
}
