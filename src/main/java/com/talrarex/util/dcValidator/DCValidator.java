package com.talrarex.util.dcValidator;

/**
 * Walidator wartosci datachoosera: true, gdy wartosc (i jej mapowania) jest poprawna.
 */
public interface DCValidator {

	boolean validate();
}
