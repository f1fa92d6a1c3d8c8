package com.valdador.pwfl.i18n.xpdl;

/**
 * Tlumaczenia zapisane w definicji pakietu XPDL (klucz -> tekst).
 */
public interface TranslationProvider {
}
