package com.talrarex.util;

/**
 * Definicja podpowiadania wartosci zmiennej na formularzu zadania.
 */
public class AutoCompleteDefinition {
}
