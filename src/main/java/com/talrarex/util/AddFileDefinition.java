package com.talrarex.util;

/**
 * Definicja dodawania pliku ze zmiennej na formularzu zadania.
 */
public class AddFileDefinition {
}
