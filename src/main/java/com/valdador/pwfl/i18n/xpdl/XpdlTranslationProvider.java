package com.valdador.pwfl.i18n.xpdl;

import java.util.Map;

/**
 * Tlumaczenia wczytanej wersji pakietu XPDL (klucz -> tekst).
 */
public interface XpdlTranslationProvider {

	Map<String, String> getTranslation(String packageId, String packageVersion);
}
