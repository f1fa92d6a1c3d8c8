package com.talrarex.util;

/**
 * Definicja wydruku kodu kreskowego zmiennej na formularzu zadania.
 */
public class BarcodePrintDefinition {
}
