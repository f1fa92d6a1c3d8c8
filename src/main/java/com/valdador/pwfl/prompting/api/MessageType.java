package com.valdador.pwfl.prompting.api;

/**
 * The lower-cased constant name is sent as the message role, so renaming a constant changes the
 * wire format.
 */
public enum MessageType {

    /**
     * Defines the behavior, tone, and constraints of the AI assistant.
     */
    SYSTEM,

    /**
     * Represents the end user's input or query.
     */
    USER,

    /**
     * Represents the AI's previous responses (used for context).
     */
    ASSISTANT,

    /**
     * Represents the response of the tool called by assistant or user
     */
    TOOL

}
