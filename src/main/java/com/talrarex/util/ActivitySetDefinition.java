package com.talrarex.util;

/**
 * Definicja zestawu (tabeli) zmiennych zadania.
 */
public class ActivitySetDefinition {
}
