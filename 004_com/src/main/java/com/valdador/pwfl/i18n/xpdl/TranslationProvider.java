package com.valdador.pwfl.i18n.xpdl;

import java.util.Map;
import java.util.Optional;

/**
 * Tlumaczenia zapisane w definicji pakietu XPDL (klucz -> tekst).
 */
public interface TranslationProvider {

	Optional<Map<String, String>> getRawTranslations(PackageVersion packageVersion);
}
