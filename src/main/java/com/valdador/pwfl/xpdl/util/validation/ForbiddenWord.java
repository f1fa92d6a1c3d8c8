/*
 * Supplies the literal text of one reserved word for validation lookups.
 */
package com.valdador.pwfl.xpdl.util.validation;

public interface ForbiddenWord {
    String getWord();
}
