package com.valdador.pwfl.xpdl;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Translations of the texts of XPDL packages.
 */
public interface XpdlTranslationService {

    /**
     * The translation entries (key to text) of the package for each requested locale that has a
     * translation file.
     */
    Map<Locale, Map<String, String>> getTranslations(String packageId, List<Locale> locales);
}
