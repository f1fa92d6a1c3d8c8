/*
 * Supplies the system instruction used when a caller gives none.
 */
package com.valdador.pwfl.prompting.api;

public interface LlmInstructionProvider {

    String getInstruction();

}
