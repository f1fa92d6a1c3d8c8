package com.talrarex.util;

/**
 * Definicja automatycznej aktualizacji zmiennej na formularzu zadania.
 */
public class AutoUpdateDefinition {
}
