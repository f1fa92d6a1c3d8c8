package com.valdador.pwfl.ai.tool;

/**
 * A tool the language model may call: it defines itself through the builder and answers a call
 * with text computed from the call's input (usually JSON).
 */
public interface AiTool {

    void define(AiToolBuilder builder);

    String execute(String input);
}
