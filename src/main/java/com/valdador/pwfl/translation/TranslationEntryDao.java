/*
 * Declares lookups of stored translation entries by locale, or by source, key and scope, on top of
 * the generic editable DAO operations.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public interface TranslationEntryDao extends EditableDao<TranslationEntry, Long> {

    List<TranslationEntry> findSystemTranslationsForLocale(Locale locale);

    List<TranslationEntry> findCustomTranslationsForLocale(Locale locale);

    Optional<TranslationEntry> findTranslation(String source, String key, Locale locale, TranslatorScope scope);

    List<TranslationEntry> findTranslations(String source, Locale locale, TranslatorScope scope);

}
