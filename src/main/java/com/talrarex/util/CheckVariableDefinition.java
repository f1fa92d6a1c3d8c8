package com.talrarex.util;

/**
 * Definicja sprawdzenia wartosci zmiennej na formularzu zadania.
 */
public class CheckVariableDefinition {
}
