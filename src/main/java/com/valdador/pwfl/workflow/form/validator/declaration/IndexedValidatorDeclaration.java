/*
 * Pairs a validator declaration with an integer index and carries no behaviour of its own.
 */
package com.valdador.pwfl.workflow.form.validator.declaration;

public record IndexedValidatorDeclaration(ValidatorDeclaration validatorDeclaration, Integer index) {
}
