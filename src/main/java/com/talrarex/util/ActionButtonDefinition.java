package com.talrarex.util;

/**
 * Definicja przycisku akcji zmiennej na formularzu zadania.
 */
public class ActionButtonDefinition {
}
