package com.valdador.pwfl.i18n.utils;

/**
 * Gives the SupportedLanguages parameter: the languages of the system, separated by semicolons
 * (e.g. "pl;en").
 */
public interface SupportedLanguagesProvider {

    String getSupportedLocalesParam();
}
